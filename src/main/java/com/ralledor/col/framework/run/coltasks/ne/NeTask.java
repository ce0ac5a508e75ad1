/*
 * Drives a collection task for one network element. It loads communication parameters, splits the
 * requested model ranges into supported and unsupported ones, and runs the supported ones. The
 * outcome is turned into a ColProgress report. The constructor without a type picks the full
 * collector and the full ability schema, while subclasses pass their own type and schema. execute
 * relies on the inherited init, schema, isAbilitySupp and execSupportColModels. It reads commPara,
 * which getCommPara fills, for its log messages.
 */
package com.ralledor.col.framework.run.coltasks.ne;

import com.ralledor.col.framework.accschdr.entity.ColInvRange;
import com.ralledor.col.framework.accschdr.entity.ColProgress;
import com.ralledor.col.framework.accschdr.entity.ErrInfo;
import com.ralledor.col.framework.accschdr.entity.ErrInfoReturn;
import com.ralledor.col.framework.interaction.collectors.ne.NeColtor;
import com.ralledor.col.framework.modelsupt.ability.CollectAbility;
import com.ralledor.col.framework.modelsupt.inf.model.schema.Mappingschema;
import com.ralledor.col.framework.run.coltasks.ColTask;
import com.ralledor.col.framework.run.collector.CollectorType;
import com.ralledor.col.framework.run.inf.ErrorCode;
import com.ralledor.col.framework.run.util.mss.MSSProxy;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NeTask extends ColTask {

	private static final Logger LOGGER = LoggerFactory.getLogger(NeTask.class);

	public NeTask(String taskId, String invObjectId,List<ColInvRange> colModels){
		super(CollectorType.FULL_COLLECTOR, taskId, invObjectId, colModels,
                CollectAbility.FullCollectAbility.getMappingschema());
	}
	
	public NeTask(int collectType, String taskId, String invObjectId,List<ColInvRange> colModels,
			Mappingschema abilitySchema) {
		super(collectType, taskId, invObjectId, colModels, abilitySchema);
	}

	@Override
	protected int getCommPara() {
		// The lookup is keyed by the inventory object id. A null result is logged and becomes
		// COMMPARAM_NOT_EXIST, leaving commPara null.
		commPara = MSSProxy.getNeCommPara(invObjectId);
		if (null == commPara) {
			LOGGER.error("ne {} get comm param failed", invObjectId);
			return ErrorCode.COMMPARAM_NOT_EXIST;
		}

		return ErrorCode.SUCCESS;
	}
	
	@Override
	protected int doCollect() {
		// The default collection hands the whole device tree to NeColtor and returns its code
		// unchanged; NeInterfaceConfigTask overrides this to narrow the tree first.
		NeColtor necol = new NeColtor(devRoot, commPara, coltaskPath, abilitySchema);
		return necol.collect();
	}
	
	@Override
	public ColProgress execute() {
        /* initial schema */
        if (null== colModels) {
            // A null model list fails at once with INVMODEL_NOT_SUPPORT, before init runs.
            return getProgress(ErrorCode.INVMODEL_NOT_SUPPORT, String.valueOf(ErrorCode.COLTASK_FAILED), colModels);
        }
        int err = init();
        if (err != ErrorCode.SUCCESS) {
            // Any init code other than SUCCESS is reported as it is, with the overall result
            // COLTASK_FAILED.
            return getProgress(err, String.valueOf(ErrorCode.COLTASK_FAILED), colModels);
        }
        // A null schema after a successful init is reported the same way as an unsupported model.
        if (null == schema) {
            return getProgress(ErrorCode.INVMODEL_NOT_SUPPORT, String.valueOf(ErrorCode.COLTASK_FAILED), colModels);
        }

		// Each range lands in exactly one of the two lists; unsupported ones are logged with the
		// product and vendor taken from commPara.
		for (ColInvRange range : colModels) {
			if (!isAbilitySupp(range.getModelName())) {
				unSupportColModelList.add(range);
                LOGGER.error("col object {} 's type {} and vendor {}, but model {} are not supported",
                        invObjectId, commPara.getProductName(), commPara.getVendorName(), range.getModelName());
				continue;
			}
			supportColModelList.add(range);
		}
		// With nothing supported the task fails, unless the collect type is 2. In that case it
		// falls through to the mixed branch, or runs an empty collection when there were no ranges
		// at all.
		if ((supportColModelList.isEmpty()) && getCollectType() != 2) {
			return getProgress(ErrorCode.INVMODEL_NOT_SUPPORT, String.valueOf(ErrorCode.COLTASK_FAILED),unSupportColModelList);
		}

		// When every range is supported, the overall result follows the code from
		// execSupportColModels: SUCCESS, or COLTASK_FAILED for anything else.
		if (unSupportColModelList.isEmpty()) {
			int ret = execSupportColModels();
			if (ret == ErrorCode.SUCCESS) {
				return getProgress(ret, String.valueOf(ErrorCode.SUCCESS), supportColModelList);
			}
			return getProgress(ret, String.valueOf(ErrorCode.COLTASK_FAILED), supportColModelList);
		} else {
			// In the mixed case the object is marked COLTASK_PARTIAL_SUCCESS with progress 10,
			// even if the supported models then fail. For example, with A unsupported and B and C
			// supported, a collection returning 4000020 yields A→4000011, B→4000020 and C→4000020.
			ColProgress progress = new ColProgress();
			progress.setProgress(10);
			ErrInfoReturn result = new ErrInfoReturn();
			result.setObjName(invObjectId);
			result.setResult(String.valueOf(ErrorCode.COLTASK_PARTIAL_SUCCESS));
			ArrayList<ErrInfo> errInfoList = new ArrayList<>(unSupportColModelList.size() + supportColModelList.size());
			for (ColInvRange range : unSupportColModelList) {
				ErrInfo errInfo = new ErrInfo();
				errInfo.setObjName(range.getModelName());
				errInfo.setErrCode(String.valueOf(ErrorCode.INVMODEL_NOT_SUPPORT));
				errInfoList.add(errInfo);
			}
			// The single return code is copied onto every supported model's entry, so failures of
			// individual models are not told apart.
			int ret = execSupportColModels();
			for (ColInvRange range : supportColModelList) {
				ErrInfo errInfo = new ErrInfo();
				errInfo.setObjName(range.getModelName());
				errInfo.setErrCode(String.valueOf(ret));
				errInfoList.add(errInfo);
			}
			result.setErrInfos(errInfoList);
			progress.getColResult().add(result);
			return progress;
		}
	}
}
