/*
 * Runs one collection job for a single object. It resolves communication parameters and picks the
 * schema whose target matches the device's product and vendor. It then builds a device-model tree
 * holding only the message adapters that fit the device, collects data, and maps the device tree
 * onto an inventory-node tree through the schema's mapping rules. Finally it writes inventory
 * files and, for a full collection, imports them. execute is the entry point: it splits the
 * requested models into supported and unsupported, runs doExecute, and packs the outcome into a
 * ColProgress with one ErrInfo per model. init must run before the tree-building steps because
 * they read commPara, schema and devRoot, which it fills in.
 */
package com.ralledor.col.framework.run.coltasks;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.ralledor.col.framework.accschdr.entity.ColInvRange;
import com.ralledor.col.framework.accschdr.entity.ColProgress;
import com.ralledor.col.framework.accschdr.entity.ErrInfo;
import com.ralledor.col.framework.accschdr.entity.ErrInfoReturn;
import com.ralledor.col.framework.interaction.inf.CommParam;
import com.ralledor.col.framework.interaction.inf.DevNode;
import com.ralledor.col.framework.modelsupt.ability.model.util.UnitedModelUtil;
import com.ralledor.col.framework.modelsupt.inf.model.ProtocolType;
import com.ralledor.col.framework.modelsupt.inf.model.devmodel.DevModel;
import com.ralledor.col.framework.modelsupt.inf.model.devmodel.Property;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.InvModel;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.MappingUnit;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.Mappingrule;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.Relationrule;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.Source;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.Sources;
import com.ralledor.col.framework.modelsupt.inf.model.msgadapter.MessageAdapter;
import com.ralledor.col.framework.modelsupt.inf.model.msgadapter.ModelMsg;
import com.ralledor.col.framework.modelsupt.inf.model.msgadapter.Msg;
import com.ralledor.col.framework.modelsupt.inf.model.schema.Mappingschema;
import com.ralledor.col.framework.modelsupt.inf.model.schema.Schema;
import com.ralledor.col.framework.modelsupt.schema.model.Target;
import com.ralledor.col.framework.run.collector.CollectorType;
import com.ralledor.col.framework.run.inf.ErrorCode;
import com.ralledor.col.framework.run.inf.ExternalErrCode;
import com.ralledor.col.framework.run.model.InvNode;
import com.ralledor.col.framework.run.model.RuleSearchType;
import com.ralledor.col.framework.run.ont.util.ErrCodeBean;
import com.ralledor.col.framework.run.tsmac.tasks.TSMacTask;
import com.ralledor.col.framework.run.util.io.FileUtil;
import com.ralledor.col.framework.run.util.mss.MSSProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColTask { // NOSONAR
    
    private static final String COMMON = "COMMON";
    
    private static final String DEVMODEL = "devModel";
    
    private static final String INVMODEL = "invModel";
    
    private static final String APPEND = "append";
    
    private static final String COMMON_NE = "Common_NE";
 
    /**
     * Value written as the progress of every ColProgress this class builds, whatever the outcome.
     */
    private static final int PART_ACCEPT = 10;
    
    private static final int ININT_MODEL_COUNT = 10;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ColTask.class);
    
    private String taskId = "";
    
    protected String invObjectId = "";
    
    protected List<ColInvRange> colModels;
    
    /**
     * Filled by execute from colModels in request order; nothing in this class clears it, so a
     * second execute on the same instance appends the same ranges again.
     */
    protected List<ColInvRange> supportColModelList = new ArrayList<>(ININT_MODEL_COUNT);
    
    protected List<ColInvRange> unSupportColModelList = new ArrayList<>(ININT_MODEL_COUNT);
    
    protected Mappingschema abilitySchema;
    
    protected CommParam commPara;
    
    protected Schema schema;
    
    protected DevNode devRoot;
    
    /**
     * Field initializers run before the constructor body, so colFolder is already set when the
     * constructor builds coltaskPath from it.
     */
    protected String colFolder = DefaultEnvUtil.getProcessName() + File.separator + "collectdata";
    
    protected File colPath = FileUtil.getUserDirFile(colFolder);
    
    protected String coltaskPath = "";
    
    protected TSMacTask task;
    
    private InvNode invRoot;
    
    /**
     * Compared against CollectorType constants: an API collection stops after collecting and
     * limits device nodes to the requested models, while only a full collection imports inventory
     * data.
     */
    private int collectType = -1;
    
    public ColTask(int paramCollectType, String id,
            String objectId, List<ColInvRange> models,
            Mappingschema abilitySchemas) {
        collectType = paramCollectType;
        taskId = id;
        invObjectId = objectId;
        colModels = models;
        abilitySchema = abilitySchemas;
        // Per-object output directory: the dated path under colFolder from FileUtil, then the task
        // id, then the object id.
        coltaskPath = FileUtil.createDateFilePath(colFolder) + File.separator + id + File.separator + objectId;
    }

    /**
     * Returns null until matchSchema has picked a schema.
     */
    public String getNeSchemeType(){
    	return this.schema == null ? null : this.schema.getName();
    }
    
    public ColProgress execute() {
        // A null model list yields a result with an empty ErrInfo list, since getProgress skips
        // the per-model loop for null.
        if (null == colModels) {
            return getProgress(ExternalErrCode.COL_VERSION_MISMATCHING, String
                    .valueOf(ErrorCode.COLTASK_FAILED), colModels);
        }
        
        // This first init resolves the schema needed for the support test below; doExecute runs
        // init again before collecting, so commPara, schema and devRoot are built twice per
        // execute.
        int err = init();
        if (err != 0) {
            return getProgress(formatErrCode(err),String.valueOf(ErrorCode.COLTASK_FAILED),colModels);
        }
        
        // isAbilitySupp reads schema without a null check, so this guard must stay before the
        // loop.
        if (null == schema) {
            return getProgress(ExternalErrCode.COL_VERSION_MISMATCHING, String
                    .valueOf(ErrorCode.COLTASK_FAILED), colModels);
        }
        
        for (ColInvRange range : colModels) {
            if (!isAbilitySupp(range.getModelName())) {
                unSupportColModelList.add(range);
                LOGGER.error("col object {}'s type {} and vendor {},"
                        + " but model {} are not supported",
                        invObjectId,
                        commPara.getProductName(),
                        commPara.getVendorName(), 
                        range.getModelName());
            } else {
                supportColModelList.add(range);
            }
        }
        
        // support models are empty , return fail.
        if (supportColModelList.isEmpty()) {
            // Every requested model is unsupported, so each gets COL_VERSION_MISMATCHING and no
            // collection runs.
            return getProgress(ExternalErrCode.COL_VERSION_MISMATCHING, String
                    .valueOf(ErrorCode.COLTASK_FAILED), 
                    unSupportColModelList);
        }
        
        // no any unsupported models, collect all models
        if (unSupportColModelList.isEmpty()) {
            // On success the overall result is the string "0", otherwise COLTASK_FAILED; each
            // model carries the formatted code from execSupportColModels.
            int ret = execSupportColModels();
            if (ret == 0) {
                return getProgress(formatErrCode(ret),String.valueOf(0),supportColModelList);
            } else {
                return getProgress(formatErrCode(ret), String.valueOf(ErrorCode.COLTASK_FAILED),
                        supportColModelList);
            }
        } else {
            // some unsupported models , collect supported models
            ColProgress progress = new ColProgress();
            // The overall result is the formatted COLTASK_PARTIAL_SUCCESS even when the collection
            // itself fails; only the per-model codes carry that failure.
            progress.setProgress(PART_ACCEPT);
            ErrInfoReturn result = new ErrInfoReturn();
            result.setObjName(invObjectId);
            result.setResult(String.valueOf(formatErrCode(ErrorCode.COLTASK_PARTIAL_SUCCESS)));
            ArrayList<ErrInfo> errInfoList = 
                    new ArrayList<ErrInfo>(unSupportColModelList.size() + supportColModelList.size());
            // Unsupported models get the raw INVMODEL_NOT_SUPPORT code, which is not passed
            // through formatErrCode, and they precede the supported models in the list.
            for (ColInvRange range : unSupportColModelList) {
                ErrInfo errInfo = new ErrInfo();
                errInfo.setObjName(range.getModelName());
                errInfo.setErrCode(String.valueOf(ErrorCode.INVMODEL_NOT_SUPPORT));
                errInfoList.add(errInfo);
            }
            
           // doExecute works from colModels, not from supportColModelList, so the split above only
           // shapes the report.
           int ret = execSupportColModels();
            for (ColInvRange range : supportColModelList) {
                ErrInfo errInfo = new ErrInfo();
                errInfo.setObjName(range.getModelName());
                errInfo.setErrCode(String.valueOf(formatErrCode(ret)));
                errInfoList.add(errInfo);
            }
            
            result.setErrInfos(errInfoList);
            progress.getColResult().add(result);
            return progress;
        }
    }
    
    /**
     * Builds a progress with one result for invObjectId in which every model of colInvRangeList
     * gets the same code. For example, two models and ret 7 give two ErrInfo entries with code
     * "7", while resultCode becomes the object's overall result.
     */
    public ColProgress getProgress(int ret, String resultCode, List<ColInvRange> colInvRangeList){
        ColProgress progress = new ColProgress();
        progress.setProgress(PART_ACCEPT);
        ErrInfoReturn result = new ErrInfoReturn();
        result.setObjName(invObjectId);
        result.setResult(resultCode);
        if (null != colInvRangeList) {
            ArrayList<ErrInfo> errInfoList =
                new ArrayList<ErrInfo>(colInvRangeList.size());
            for (ColInvRange range : colInvRangeList) {
                ErrInfo errInfo = new ErrInfo();
                errInfo.setObjName(range.getModelName());
                errInfo.setErrCode(String.valueOf(ret));
                errInfoList.add(errInfo);
            }
            result.setErrInfos(errInfoList);
        } else {
            result.setErrInfos(new ArrayList<ErrInfo>());
        }
       
        progress.getColResult().add(result);
        return progress;
    }
    
    /**
     * Codes accepted by filterErrorCode pass through unchanged; every other non-zero code
     * collapses to EXECUTE_COLTASK_FAIL, so unlisted errors reach callers as one generic failure.
     */
    public int execSupportColModels(){
        int err = doExecute();
        if (0 != err && !filterErrorCode(err)) {
            err = ErrorCode.EXECUTE_COLTASK_FAIL;
        }
        return err;
    }
    
    /**
     * Runs init, collectData, buildInvNode, Mapper.makeInvFile and DataMgr.importInvData in that
     * order and returns the first non-zero code. Each stage depends on what the one before left
     * behind: schema and devRoot, collected files, then invRoot.
     */
    public int doExecute() {
    	try{
	        int err = init();
	        if (err != 0) {
	            return err;
	        }
	        
	       // Stage timings are logged in seconds, e.g. 2500 ms elapsed gives 2.5.
	       long start = System.currentTimeMillis();
	        
	        err = collectData();
	        double diff = (System.currentTimeMillis() - start)/1000.0;
	        LOGGER.warn("object={}, schem={}, execute collectData cost {}s ",
	        				commPara.getUuid(), schema.getName(), diff);
	        if (err != 0) {
	            LOGGER.error("col object {} collect data failed: {}",commPara.getUuid(), err);
	            return err;
	        }
	        
	        // An API collection ends after collecting: no inventory tree, files or import.
	        if (collectType == CollectorType.API_COLLECTOR) {
	            return err;
	        }
	        
	        start = System.currentTimeMillis();
	        err = buildInvNode();
	        diff = (System.currentTimeMillis() - start)/1000.0;
	        LOGGER.warn("execute buildInvNode cost {}s ", diff);
	        if (err != 0) {
	            LOGGER.error("col object {} buildInvNode failed: {}",commPara.getUuid(), err);
	            return err;
	        }
	        
	        // The Mapper works from invRoot built above and receives only the relation rules whose
	        // two ends are both requested models.
	        Mapper dataMapper = new Mapper(invObjectId,coltaskPath,invRoot,taskId);
	        dataMapper.setRelationrules(filterRelationRule());
	        start = System.currentTimeMillis();
	        // Only a full collection passes true to makeInvFile.
	        err = dataMapper.makeInvFile(CollectorType.FULL_COLLECTOR == collectType);
	        diff = (System.currentTimeMillis() - start)/1000.0;
	        LOGGER.warn("execute makeInvFile cost {}s ", diff);
	        if (err != 0) {
	            LOGGER.error("col object {} makeInvFile failed: {}",commPara.getUuid(), err);
	            return err;
	        }

	        // Any collection type other than full ends here with success and skips the import.
	        if (collectType != CollectorType.FULL_COLLECTOR) {
	            return 0;
	        }

	        DataMgr dataMgr = new DataMgr(invObjectId,coltaskPath,invRoot);
	        start = System.currentTimeMillis();
	        err = dataMgr.importInvData();
	        diff = (System.currentTimeMillis() - start)/1000.0;
	        LOGGER.warn("execute importInvData cost {}s ", diff);
	        if (err != 0) {
	            LOGGER.error("col object {} importInvData failed: {}",commPara.getUuid(), err);
	            return err;
	        }
	        
                return 0;
    	}finally{
    		// On every return path and on exceptions, commPara's protocol map is cleared after the
    		// run; commPara may still be null when no override has set it.
    		if(null != commPara){
    			commPara.clearProtocolMap();
    		}
    	}
    }
    
    /**
     * The steps run in a fixed order because each reads what the previous one set: commPara, then
     * schema, then the model check, then the device tree in devRoot; the first non-zero code stops
     * the chain.
     */
    protected int init() {
        int err = getCommPara();
        
        if (err != 0) {
            return err;
        }
        LOGGER.info("col object {}'s vender is {}, devtype is {}, dev version is {}",
                    invObjectId, commPara.getVendorName(), commPara.getProductName(), commPara.getProductVersion());
        
        
        err = matchSchema();
        if (err != 0) {
            return err;
        }

        err = checkModelSupp();
        if (err != 0) {
            return err;
        }
        
        err = doVerAdapting();
        if (err != 0) {
            return err;
        }
        return 0;
    }
    
    /**
     * Returns 0 here without setting commPara, in which case matchSchema reports
     * COMMPARAM_NOT_EXIST; overrides are where commPara gets set.
     */
    protected int getCommPara(){
        return 0;
    }
    
    /**
     * Scans schemas and their targets in configuration order and keeps the first match. Versions
     * are not compared here. Schemas without targets are skipped, and no match gives
     * PRODUCT_NOT_SUPPORT while leaving the schema field unchanged.
     */
    protected int matchSchema() {
        if (null == abilitySchema || null == abilitySchema.getSchemas()) {
            LOGGER.error("ability schema is null or empty, please check the mapping cfg");
            return ErrorCode.MAPPING_CFG_ERROR;
        }
        
        if (null == commPara) {
            LOGGER.error("col object {} has no comm param",invObjectId);
            return ErrorCode.COMMPARAM_NOT_EXIST;
        }
        
        for (Schema eachSchema : abilitySchema.getSchemas()) {
            if (null == eachSchema.getTarget()) {
                continue;
            }
            
            for (Target target : eachSchema.getTarget()) {
                // For a device of type Common_NE in any case, the target name alone must equal the
                // product name; for any other type the target's name and vendor must both match,
                // all comparisons ignoring case.
                if (target.getName().equalsIgnoreCase(commPara.getProductName())
                   && COMMON_NE.equalsIgnoreCase(commPara.getType())) {  

                    // Common_NE type: the product name is enough, collect with the common mib
                    LOGGER.error("unknown devType,BigDeviceType is Common_NE,turn to common mib Collect");
                    schema = eachSchema;
                    return 0;
                }
                else if(!COMMON_NE.equalsIgnoreCase(commPara.getType())
                        && target.getName().equalsIgnoreCase(commPara.getProductName())
                        && target.getVender().equalsIgnoreCase(commPara.getVendorName())
                ){
                    schema = eachSchema;
                    return 0;
                }
            }
        }
        
        LOGGER.error("col object={}, schema={}, commonType={}, deviceType={} and vendor:{} and version:{} are not supported",
                   invObjectId,schema, commPara.getType(), commPara.getProductName(), commPara.getVendorName(),commPara.getProductVersion());
        return ErrorCode.PRODUCT_NOT_SUPPORT;  
    }

    /**
     * True when the target names no version, names COMMON in any case, or equals the device's
     * product version ignoring case; e.g. target version V1 matches product version v1.
     */
    protected boolean isVersionMatch(Target target) {
        return null == target.getVersion() 
                    ||  COMMON.equalsIgnoreCase(target.getVersion())
                    || target.getVersion().equalsIgnoreCase(commPara.getProductVersion());
    }
    
    /**
     * Only logs unsupported models and still returns 0 whenever colModels and schema are set, so
     * partial support does not stop init; execute does the actual splitting.
     */
    protected int checkModelSupp() {
        if (null == colModels || null == schema) {
            return ErrorCode.INVMODEL_NOT_SUPPORT;
        }
        
        for (ColInvRange range : colModels) {
            if (!isAbilitySupp(range.getModelName())) {
                LOGGER.error("col object {}'s type {} and vendor {},"
                             + " but model {} are not supported",
                             invObjectId,
                             commPara.getProductName(),
                             commPara.getVendorName(), 
                             range.getModelName());
            }
        }
        return 0;
    }

    /**
     * Digits are stripped from the requested name before an exact, case-sensitive comparison with
     * the schema's model names. For example, a request for Port12 matches a model named Port.
     * schema must be set, and a schema with no supported-model list supports nothing.
     */
    public boolean isAbilitySupp(String modelName) {
        if (null == schema.getSuppModels()) {
            return false;
        }
        
        for (InvModel model : schema.getSuppModels()) {
            if (model.getModelName().equals(modelName.replaceAll("\\d", ""))){
                return true;
            }
        }
        
        return false;
    }

    /**
     * Builds the tree into a local first and assigns the field only after the whole tree is built,
     * so a failure leaves devRoot as it was.
     */
    protected int doVerAdapting() {
        if (null == schema) {
            return ErrorCode.MAPPING_CFG_ERROR;
        }
        
        DevNode  devRoot = transDevModel(schema.getDevModelTree());
        if (null == devRoot) {
            return ErrorCode.MAPPING_CFG_ERROR;
        }
        
        int err = recurBuildDevModel(devRoot,schema.getDevModelTree());
        if (err != 0) {
            return err;
        }
        
        this.devRoot = devRoot;
        LOGGER.debug("ColTask devRoot is: {}", this.devRoot.toString());
        return 0;
    }
    
    
    /**
     * Copies one configuration node into a DevNode without its children: name, data type, support
     * flag, properties from basic then extension, and model messages. Returns null only for a null
     * input, which recurBuildDevModel turns into MAPPING_CFG_ERROR.
     */
    protected DevNode transDevModel(DevModel cfgDevModel) {
        if (null == cfgDevModel) {
            return null;
        }
        
        DevNode devNode = new DevNode();
        devNode.setName(cfgDevModel.getName());
        devNode.setDataType(cfgDevModel.getDataType());
        if (checkModelName(devNode)) {
            devNode.setSupport(true);
        }
        else {
            devNode.setSupport(false);
        }
        
        
        if (null != cfgDevModel.getBasic() 
                && null != cfgDevModel.getBasic().getProperty()) {
            buildProperty(devNode,cfgDevModel.getBasic().getProperty());
        }
        
        if (null != cfgDevModel.getExtension() 
                && null != cfgDevModel.getExtension().getProperty()) {
            buildProperty(devNode,cfgDevModel.getExtension().getProperty());
        }
        
        if (null != cfgDevModel.getModelMsgs()) {
            buildModelMsgs(devNode,cfgDevModel.getModelMsgs());
        }
        
        return devNode;
    }

    /**
     * For an API collection a node is supported only when its name equals a requested model name
     * exactly, digits included, unlike isAbilitySupp; a null or empty request marks every node
     * unsupported.
     */
    protected boolean checkModelName(DevNode devNode) {
        if (collectType != CollectorType.API_COLLECTOR){
            // only collect type 2 is limited to the requested models
            return true;
        }
        if(null == colModels || colModels.isEmpty()){
            LOGGER.error("colModels is empty, taskId is {}", taskId);
            return false;
        }

        for(ColInvRange colInvRange : colModels){
            if(colInvRange.getModelName().equals(devNode.getName())){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Each ModelMsg is rebuilt with the same protocol and the same Msg objects, not copies of
     * them, and added to the node.
     */
    protected void buildModelMsgs(DevNode devNode, List<ModelMsg> modelMsg) {
        ModelMsg newMsg = null;
        List<Msg> listMsg = null;
        for (ModelMsg msg : modelMsg) {
            // A ModelMsg without messages is skipped, and the entries after it are still copied.
            if (null == msg.getMsg()) {
                continue;
            }
            newMsg = new ModelMsg();
            newMsg.setProtocol(msg.getProtocol());
            listMsg = new ArrayList<Msg>(msg.getMsg().size());
            for (Msg msgReq : msg.getMsg()) {
                listMsg.add(msgReq);
            }
            newMsg.getMsg().addAll(listMsg);
            devNode.addModelMsg(newMsg);
        }
    }

    /**
     * Each property is copied by name, type, scale and length and gets at most one message
     * adapter: the first, in configuration order, that matchMessageAdapter accepts. When none
     * fits, the property is still added with an empty adapter list.
     */
    protected void buildProperty(DevNode devNode, List<Property> propList) {
        for (Property prop : propList) {
            // A property without message adapters is skipped, and the properties after it in the
            // list are still added to the node.
            if (null == prop.getMessageAdapter()) {
                continue;
            }
            Property newProp = new Property();
            newProp.setName(prop.getName());
            newProp.setType(prop.getType());
            newProp.setScale(prop.getScale());
            newProp.setLength(prop.getLength());
            List<MessageAdapter> msgAdapterList = 
                    new ArrayList<MessageAdapter>(prop.getMessageAdapter().size());
            for (MessageAdapter msgadapter : prop.getMessageAdapter()) {
                if (matchMessageAdapter(devNode,msgadapter)) {
                    msgAdapterList.add(msgadapter);
                    break;
                }
            }
            newProp.setMessageAdapter(msgAdapterList);
            devNode.addProperty(newProp);
        }
    }

    /**
     * Tests protocol, vendor, device type and version in that order and stops at the first
     * mismatch. matchProtocolType runs first and sets the node's protocol type as it goes, so a
     * node can keep the protocol of an adapter that later failed the vendor or version test.
     */
    protected boolean matchMessageAdapter(DevNode devNode, MessageAdapter msgadapter) {
        if (!matchProtocolType(devNode,msgadapter)) {
            return false;
        }
        
        if (!matchVender(msgadapter)) {
            return false;
        }
        
        if (!matchDevtype(msgadapter)) {
            return false;
        }
        
        if (!matchDevver(msgadapter)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Picks the first protocol of commPara's map, in the map's own iteration order, whose string
     * form appears anywhere inside the adapter's protocol text; without commPara or its map
     * nothing matches.
     */
    protected boolean matchProtocolType(DevNode devNode, MessageAdapter msgadapter) {
        if (null==commPara||null == commPara.getProtocolMap()) {
            LOGGER.error("col object {} has no comm param",invObjectId);
            return false;
        }

        for (ProtocolType protType : commPara.getProtocolMap().keySet()) {
            if (msgadapter.getProtocol().contains(protType.toString())) {
                devNode.setProtocolType(protType);
                return true;
            }
        }
        
        return false;
    }

    /**
     * COMMON in any case matches every vendor; otherwise the vendor names are compared ignoring
     * case.
     */
    protected boolean matchVender(MessageAdapter msgadapter) {
        if (null == commPara) {
            LOGGER.error("col object {} has no comm param",invObjectId);
            return false;
        }
        
        if (msgadapter.getVender().equalsIgnoreCase(COMMON)) {
            return true;
        }
        
        return msgadapter.getVender().equalsIgnoreCase(commPara.getVendorName());
    }
    
    /**
     * COMMON in any case matches every device version; otherwise the adapter version must equal
     * the product version ignoring case.
     */
    protected boolean matchDevver(MessageAdapter msgadapter) {
        if (null == commPara) {
            LOGGER.error("col object {} has no comm param",invObjectId);
            return false;
        }
        
        if (msgadapter.getDevver().equalsIgnoreCase(COMMON)) {
            return true;
        }
        
        return msgadapter.getDevver().equalsIgnoreCase(commPara.getProductVersion());
    }
    
    /**
     * The adapter's device type is a comma-separated list compared with commPara's type ignoring
     * case, e.g. "A,B" matches type b, and COMMON matches any type. Entries are not trimmed, so in
     * "A, B" the second entry is " B" with its space.
     */
    protected boolean matchDevtype(MessageAdapter msgadapter) {
        if (null == commPara) {
            LOGGER.error("col object {} has no comm param",invObjectId);
            return false;
        }
        
        if (msgadapter.getDevtype().equalsIgnoreCase(COMMON)) {
            return true;
        }
        
        String[] devtypes = msgadapter.getDevtype().split(",");
        for (String devtype : devtypes) {
            if (commPara.getType().equalsIgnoreCase(devtype)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Depth-first: each child is converted, attached to its parent, and expanded before its next
     * sibling. A null child entry stops the whole build with MAPPING_CFG_ERROR, leaving the local
     * tree partly built.
     */
    protected int recurBuildDevModel(DevNode parentDev,DevModel parentCfg) {
        if (null == parentDev || null == parentCfg || null == parentCfg.getChildren()) {
            return 0;
        }
        
        for (DevModel cfgModel : parentCfg.getChildren()) {
            DevNode devModel = transDevModel(cfgModel);
            if (null == devModel) {
                return ErrorCode.MAPPING_CFG_ERROR;
            }
            parentDev.addChild(devModel);
            int err = recurBuildDevModel(devModel,cfgModel);
            if (err != 0) {
                return err;
            }
        }
        return 0;
    }
    
    /**
     * Any non-zero code from doCollect is returned as is; doExecute then stops before building
     * inventory nodes.
     */
    protected int collectData() {
        int err = doCollect();
        if(err != 0){
            return err;
        }
        
        return 0;
    }
    
    /**
     * Returns 0 here, so the base class treats collection as done with nothing collected.
     */
    protected int doCollect(){
        return 0;
    }
    
    
    /**
     * The device root must map to exactly one inventory node, so a root whose rules lead to two
     * destination tables fails with MAPPING_CFG_ERROR. Seeding nodeMap with the root's name keeps
     * the recursion from attaching a second node of that name anywhere below. The recursion's
     * return value is not checked, since it only ever returns 0.
     */
    protected int buildInvNode() {
        List<InvNode> rootNodes  = transInvNode(devRoot);
        if (1 != rootNodes.size()) {
            LOGGER.error("model mapping error, cannot build the inv node by devmodel: {}",devRoot.getName());
            return ErrorCode.MAPPING_CFG_ERROR;
        }
        
        InvNode invroot = rootNodes.get(0);
        Map<String,InvNode> nodeMap = new HashMap<String,InvNode>();
        nodeMap.put(invroot.getName(), invroot);
        recurBuildInvNode(invroot,devRoot,nodeMap);
        invRoot = invroot;
        return 0;
    }

    /**
     * For a device node, finds the rules with a devModel source named after it and makes one
     * inventory node per distinct destination table. Property names come from MSSProxy for a full
     * collection, otherwise from UnitedModelUtil. When neither gives any, the device node's
     * property names are used, and tables that no rule has as destination are dropped.
     */
    protected List<InvNode> transInvNode(DevNode devNode) {
        List<Mappingrule> rules = findMappingrule(devNode.getName(), RuleSearchType.SOURCE,true);    
        List<InvNode> invNodes = new ArrayList<InvNode>(rules.size());
        if (rules.isEmpty()) {
            LOGGER.info("transInvNode fail, cannot find rule by devmodel: {}",devNode.getName());
            return invNodes;
        }
        
        Map<String,String> nodeMap = new HashMap<String,String>();
        for (Mappingrule rule : rules) {
            // nodeMap serves only as a set of table names, so a table reached by several rules, or
            // by one rule listed twice, yields a single node.
            if (nodeMap.containsKey(rule.getDsttable())) {
                continue;
            }
            nodeMap.put(rule.getDsttable(), rule.getDsttable());

            List<String> props = null;
            if(CollectorType.FULL_COLLECTOR == collectType){
                props = MSSProxy.getModelProperty(rule.getDsttable());
            } else {
                props = UnitedModelUtil.getModelProperty(rule.getDsttable());
            }

            if (null == props || props.isEmpty()) {
                LOGGER.warn("transInvNode error, cannot get property by invmodel {}",rule.getDsttable());
            }


            // Every rule whose destination is this table is gathered, including rules sourced from
            // other device models, and these become the node's data rules.
            List<Mappingrule> sourceRules = findMappingrule(rule.getDsttable(), RuleSearchType.DEST,true);
            if (sourceRules.isEmpty()) {
                LOGGER.error("transInvNode error, cannot find rule by invmodel {} ",rule.getDsttable());
                continue;
            }
            InvNode invNode = new InvNode();
            invNode.setName(rule.getDsttable());
            // Data type and file path come from the device node; the path is whatever the
            // collection step set on it.
            invNode.setDataType(devNode.getDataType());
            invNode.setDataFilePath(devNode.getFilePath());
            if(props != null && !props.isEmpty()){
                invNode.setProperty(props);
            }else{
                if(devNode.getProperty() != null){
                    for (Property prop : devNode.getProperty()) {
                        invNode.addProperty(prop.getName());
                    }
                }
            }

            transExecRule(invNode,sourceRules);
            invNodes.add(invNode);
        }

        return invNodes;
    }
    
    
    /**
     * Only rules whose destination space is exactly invModel and that have at least one source are
     * considered; units without rules are skipped with a warning.
     */
    protected List<Mappingrule> findMappingrule(String name, RuleSearchType searchType, boolean isData) {
        List<Mappingrule> rules = new ArrayList<Mappingrule>();

        if (!checkMappingUnit()) {
            LOGGER.error("model mapping cfg has no mappingunit");
            return rules;
        }
        
        for (MappingUnit unit : schema.getMappingUnits()) {
            if (null == unit.getMappingrules() 
                    || unit.getMappingrules().isEmpty()) {
                LOGGER.warn("mappingunit {} has no rules",unit.getUnitName());
                continue;
            }
            
            for (Mappingrule rule : unit.getMappingrules()) {
                
                            if (!rule.getDstspace().equals(INVMODEL)) {
                                continue;
                            }
                            
                            if (!checkSources(rule.getSources())) {
                                LOGGER.error("mappingunit has no sources: {}",rule.toString());
                                continue;
                            }
                            searchRule(rule,name,searchType,rules);    
                       
            }
        }
        
        return rules;
    }
    
    protected boolean checkMappingUnit() {
        return null != schema 
                && null != schema.getMappingUnits()
                && !schema.getMappingUnits().isEmpty();
        
    }
    
    protected boolean checkSources(Sources sources) {
        return null != sources 
               && null != sources.getSource()
               && !sources.getSource().isEmpty();   
    }
    
    /**
     * DEST compares the destination table. SOURCE adds the rule once per devModel source whose
     * table equals name, so a rule with two such sources appears twice in the result. Other search
     * types add nothing.
     */
    protected void searchRule(Mappingrule rule,String name, RuleSearchType searchType,
                              List<Mappingrule> result) {
        if (searchType.equals(RuleSearchType.DEST)) {
            if (rule.getDsttable().equals(name)) {
               result.add(rule);
            }
        } else if (searchType.equals(RuleSearchType.SOURCE)) {
            for (Source source : rule.getSources().getSource()) {
                if (source.getSpace().equals(DEVMODEL) 
                       && source.getTable().equals(name)) {
                   result.add(rule);
                }
            }
        }
    }
    
    
    /**
     * For each devModel source of the rule, records the file path of the first device node in
     * devRoot with that table name; a name absent from the tree is recorded with a null path.
     */
    protected void setDevFile(ExecRule execRule) {
        if (null == execRule.getMappingRule() 
                || null == execRule.getMappingRule().getSources() 
                || null == execRule.getMappingRule().getSources().getSource()) {
            return ;
        }
        
        for (Source source : execRule.getMappingRule().getSources().getSource()) {
            if (source.getSpace().equals(DEVMODEL)) {
                String filePath = recurFindDevFile(devRoot,source.getTable());
                execRule.addDevFile(source.getTable(), filePath);
            }
        }
    }
    
    /**
     * Pre-order search: the node itself first, then each child by name, then that child's subtree,
     * so the first match in that order wins.
     */
    protected String recurFindDevFile(DevNode dev,String devModelName) {
        if (null == dev) {
            return null;
        }
        if (dev.getName().equals(devModelName)) {
            return dev.getFilePath();
        }
        
        if (null == dev.getChildren()) {
            return null;
        }
        
        for (DevNode model : dev.getChildren()) {
            if (model.getName().equals(devModelName)) {
                return model.getFilePath();
            }
            
            String result = recurFindDevFile(model,devModelName);
            if (null != result) {
                return result;
            }
        }
        
        return null;
    }
    
    
    /**
     * Walks the device tree alongside the inventory tree. Each device child's inventory nodes are
     * attached under parentInv when their name is new; for a name already used, the existing node
     * is looked up under parentInv only, and when it lives elsewhere in the tree the node is
     * skipped. Recursion then continues from the device child with the chosen inventory node as
     * parent. A device child with no mapped nodes is skipped together with its whole subtree.
     */
    protected int recurBuildInvNode(InvNode parentInv,DevNode parentDev,
                                      Map<String,InvNode> nodeMap) {
        if (null == parentDev || null == parentInv || null == parentDev.getChildren()) {
            return 0;
        }
        
        for (DevNode dev : parentDev.getChildren()) {
            List<InvNode> invNodes = transInvNode( dev );
            if (invNodes.isEmpty()) {
                LOGGER.info("model mapping error, cannot build the inv node by devmodel: {}",dev.getName());
                continue;
            }
            
            for (InvNode invNode : invNodes) {
                if (!nodeMap.containsKey(invNode.getName())) {
                    nodeMap.put(invNode.getName(), invNode);
                    parentInv.addChild(invNode);
                }else{
                    invNode = getInvNodeByName(parentInv,invNode.getName());
                    if (null == invNode) {
                        continue;
                    }
                }
                recurBuildInvNode(invNode, dev, nodeMap);
            }
        }
        
        return 0;
    }
    
    /**
     * Pre-order search of parentInv and its descendants; returns null when the name is not in that
     * subtree.
     */
    private InvNode getInvNodeByName(InvNode parentInv,String name){
        if (parentInv.getName().equals(name) ) {
            return parentInv;
            
        }
        if(null != parentInv.getChildren()){
            for (InvNode inv : parentInv.getChildren()) {
                InvNode invChild = getInvNodeByName(inv,name);
                if (null != invChild){
                    return invChild;
                }
            }
        }
        return null;
    }
    
    /**
     * Keeps the relation rules whose source and destination tables are both among the requested
     * model names, compared exactly. For example, with requests A and B, a rule from A to B is
     * kept and one from A to C is dropped.
     */
    protected List<Relationrule> filterRelationRule(){
        if (null == colModels || null == schema || null == schema.getMappingUnits()){
            return new ArrayList<Relationrule>(0);
        }
        
        List<Relationrule> rules = new ArrayList<Relationrule>(schema.getMappingUnits().size());
        // names of the requested models, used for lookup
        Map<String,String> modelNameMap = new HashMap<String,String>();
        for (ColInvRange range : colModels) {
            modelNameMap.put(range.getModelName(), range.getModelName());
        }
        
        for (MappingUnit unit : schema.getMappingUnits()) {
            if (unit.getRelationrules() == null) {
                continue;
            }
            
            for (Relationrule relrule : unit.getRelationrules()) {
                if (!modelNameMap.containsKey(relrule.getSrctable())
                        || !modelNameMap.containsKey(relrule.getDsttable())) {
                  continue;
                }
                
                rules.add(relrule);
            }
        }
        
        return rules;
    }
    
    /**
     * Adds create and append rules first, then update and memory_hash_update rules, each group in
     * list order, so creation rules precede update rules in the node's list whatever the
     * configuration order. Rules with any other action are not added.
     */
    protected void transExecRule(InvNode invNode, List<Mappingrule> sourceRules){
        for (Mappingrule sourceRule : sourceRules) {
                if (!(sourceRule.getAction().equals("create")
                        || sourceRule.getAction().equals(APPEND))) {
                    continue;
                }
                ExecRule execRule = new ExecRule();
                execRule.setMappingrule(sourceRule);
                setDevFile(execRule);
                invNode.addDataRule(execRule); 
        }
        
       for (Mappingrule sourceRule : sourceRules) {
           if (!(sourceRule.getAction().equals("update")
                   || sourceRule.getAction().equals("memory_hash_update"))) {
               continue;
           }
           ExecRule execRule = new ExecRule();
           execRule.setMappingrule(sourceRule);
           setDevFile(execRule);
           invNode.addDataRule(execRule); 
       }
    }
    
    /**
     * Returns the first non-zero error code of any descendant in pre-order; the node passed in is
     * not checked itself.
     */
    protected int recurCheckColData(DevNode parentDev) {
        int err;
        if(parentDev.getChildren() == null){
            return 0;
        }
        for(DevNode childNode : parentDev.getChildren()){
            if(childNode.getErrorCode()!=0){
                return childNode.getErrorCode();
            }
            err = recurCheckColData(childNode);
            if(err != 0){
                return err;
            }
        }
        return 0;
    }

    /**
     * Accepts the listed external codes, SSH key validation failure, pre-parse failure, device
     * communication failure, and every code from MAPPING_CFG_ERROR to INVMODEL_NOT_SUPPORT
     * inclusive; execSupportColModels passes these through unchanged.
     */
    private boolean filterErrorCode(int errCode){
        if(errCode == ExternalErrCode.TOO_MANY_USERS ||
            errCode == ExternalErrCode.COMMPARAM_IS_ERROR ||
            errCode == ExternalErrCode.ACCESS_OBJECT_UNRECEIVE ){
           return true;
        }
        
        if(errCode == ErrorCode.SSHKEY_VALID_FAILED){
            return true;
        }
        
        if(errCode == ExternalErrCode.PREPARSE_FAILED){
            return true;
        }

    	if (errCode >= ErrorCode.MAPPING_CFG_ERROR && errCode <= ErrorCode.INVMODEL_NOT_SUPPORT) {
	    return true;
	}
        
        if (errCode == ErrCodeBean.DEV_COMM_FAIL) {
		     return true;
		}

        return false;
    }

    /**
     * Codes from MAPPING_CFG_ERROR to COLTASK_FAILED inclusive become COL_VERSION_MISMATCHING.
     * COMMPARAM_IS_ERROR, ACCESS_OBJECT_UNRECEIVE and PREPARSE_FAILED are returned before that
     * test, so they stay unchanged even if they fall inside the range, and other codes pass
     * through.
     */
    private int formatErrCode(int errCode){
        if(errCode == ExternalErrCode.COMMPARAM_IS_ERROR ||
                errCode == ExternalErrCode.ACCESS_OBJECT_UNRECEIVE ){
           return errCode;
        }

        if(errCode == ExternalErrCode.PREPARSE_FAILED){
            return errCode;
        }

        if (errCode >= ErrorCode.MAPPING_CFG_ERROR && errCode <= ErrorCode.COLTASK_FAILED) {
            return ExternalErrCode.COL_VERSION_MISMATCHING;
        }
        return errCode;
    }


    public void setTask(TSMacTask task) {
        this.task = task;
    }

    public int getCollectType() {
        return collectType;
    }

    /**
     * Changes which stages doExecute runs and whether checkModelName restricts nodes, taking
     * effect on the next init or doExecute.
     */
    public void setCollectType(int collectType) {
        this.collectType = collectType;
    }
}
