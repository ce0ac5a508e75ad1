/*
 * Drives one periodic collection cycle through a process-wide singleton. handlePeriodicMsg first
 * requires collect ability to be ready. It re-registers with the scheduler on every tenth call and
 * stops unless registration succeeded. Roughly every two hours it clears overdue files on a
 * short-lived background thread, and then it hands task fetching and execution to its
 * TSMacTaskMgrt. Registration turns the mapping schema into deduplicated ColScope entries, one per
 * schema that has both targets and supported models.
 */
package com.ralledor.col.framework.run.tsmac;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.ralledor.col.framework.accschdr.entity.ColScope;
import com.ralledor.col.framework.accschdr.entity.Resource;
import com.ralledor.col.framework.modelsupt.ability.CollectAbility;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.InvModel;
import com.ralledor.col.framework.modelsupt.inf.model.schema.Mappingschema;
import com.ralledor.col.framework.modelsupt.inf.model.schema.Schema;
import com.ralledor.col.framework.modelsupt.schema.model.Target;
import com.ralledor.col.framework.run.collector.Collector;
import com.ralledor.col.framework.run.tsmac.intf.ITaskContainerProductor;
import com.ralledor.col.framework.run.tsmac.tasks.TSMacTaskMgrt;
import com.ralledor.col.framework.run.util.io.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TSMac runner
 */
public class TSMacRunner {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(TSMacRunner.class);
	/**
	 * One manager per runner, and the runner is a singleton, so all periodic calls share the same
	 * task maps.
	 */
	private final TSMacTaskMgrt tasksMgrt = new TSMacTaskMgrt();
	/** 2 hours */
	private static final long DEFAULT_OVERDUE_TIME = 2 * 60 * 60 * 1000;
	// 执行过度文件清理
	protected String colFolder = DefaultEnvUtil.getProcessName() + File.separator + "collectdata";
	/**
	 * Collected data and temp files live in per-process folders resolved under the user directory;
	 * FileClearThread deletes overdue files from both.
	 */
	protected File colPath = FileUtil.getUserDirFile(colFolder);
	protected String tempFolder = DefaultEnvUtil.getProcessName() + File.separator + "temp";
	protected File tempPath = FileUtil.getUserDirFile(tempFolder);
	/**
	 * Created during class initialization, after the static logger; getINSTANCE returns only this
	 * instance.
	 */
	private static final TSMacRunner INSTANCE = new TSMacRunner();
	/**
	 * Zero means no clearing time has been recorded yet; the first cycle only sets it and never
	 * clears.
	 */
	private long lastFileClearTime;
	/**
	 * Counts periodic calls. A value of 0 triggers registration: after a success it is reset to 0
	 * and then raised to 1, so the next registration happens ten calls later, at 10. After a
	 * failure it goes from 0 to 1 and the call returns, so the retry also comes ten calls later.
	 */
	private int regCount;

	/**
	 * 获得单例的TSMacRunner
	 * 
	 * @return TSMacRunner单例
	 */
	public static TSMacRunner getINSTANCE() {
		return INSTANCE;
	}

	private TSMacRunner() {
	}

	/**
	 * 完成主业务逻辑
	 */
	public void handlePeriodicMsg(ITaskContainerProductor productor) {
		// 采集模块未初始化成功，直接返回
		if (!CollectAbility.FullCollectAbility.isReady()) {
			LOGGER.error("Collector not inited OK, cannt regist to SCHDR, nothing to do, ^_^");
			return;
		}

		{
			// 每10次才向SCHDR注册一个采集模块
			if (regCount % 10 == 0) {
				// 向采集调度模块注册自己的信息
				try2RegCollector2Schdr();
				LOGGER.info("regist Collector once");
				// 采集模块注册失败，直接返回
				if (!CollectAbility.FullCollectAbility.isReady()) {
					LOGGER.error("Collector not regist OK, cannt exec tasks, nothing to do, ^_^");
					regCount++;
					return;
				}
				// Reset after a successful registration, so the increment below leaves the count
				// at 1.
				regCount = 0;
			}
			regCount++;
		}

		// 没有到SCHDR成功注册，直接打印日志后返回
		if (!Collector.fullCollector.isCollectorRegOK()) {
			LOGGER.error("Collector not regist OK, cannt exec tasks, nothing to do, ^_^");
			return;
		}

		// 清理过期文件
		{
			long currentTimeMillis = System.currentTimeMillis();
			// The first cycle just starts the clock; at least DEFAULT_OVERDUE_TIME (7,200,000 ms)
			// must pass before the first clearing.
			if (lastFileClearTime == 0) {
				lastFileClearTime = currentTimeMillis;
			} else {
				if (currentTimeMillis - lastFileClearTime > DEFAULT_OVERDUE_TIME) {
					// A new single-thread executor is made for each clearing; shutdown lets the
					// queued FileClearThread finish and then lets the thread end, and this cycle
					// does not wait for it.
					ExecutorService clearExecutor = Executors.newSingleThreadExecutor();
					clearExecutor.submit(
							new FileClearThread());
					// let the thread end once the clearing is done
					clearExecutor.shutdown();
					lastFileClearTime = currentTimeMillis;
				}
			}
		}

		// 采集业务任务逻辑
		tasksMgrt.handleTasks(productor);
	}

	/**
	 * 注册PUOSS到SCHDR
	 */
	private void try2RegCollector2Schdr() {
		// A missing schema or an empty scope list only logs and returns, leaving registration
		// state as registCollector last set it; the readiness check after this call decides
		// whether the cycle goes on.
		Mappingschema totalSchema = CollectAbility.FullCollectAbility.getMappingschema();
		if (null == totalSchema) {
			LOGGER.error("try2RegCollector2Schdr failed, mapping schema is null");
			return;
		}

		List<ColScope> scopes = transColScope(totalSchema);
		if (scopes.isEmpty()) {
			LOGGER.error("try2RegCollector2Schdr failed, mapping schema has no col scope");
			return;
		}

		// The scopes come from the whole mapping schema, so every registration re-sends the full
		// scope list.
		Collector.fullCollector.registCollector(0, scopes);
	}

	/**
	 * 从映射适配器返回的文件信息中解析采集范围
	 * 
	 * @param totalSchema
	 *            映射文件数据
	 * @return PUOSS的采集范围
	 */
	private List<ColScope> transColScope(Mappingschema totalSchema) {
		// A null schema list gives an empty list, which try2RegCollector2Schdr treats as "no col
		// scope".
		if (null == totalSchema || null == totalSchema.getSchemas()) {
			return new ArrayList<ColScope>(0);
		}

		// Schemas with a null target list, or with no resources or no models after deduplication,
		// add no ColScope.
		List<ColScope> result = new ArrayList<>(totalSchema.getSchemas().size());
		for (Schema schema : totalSchema.getSchemas()) {
			if (null == schema.getTarget()) {
				continue;
			}

			ColScope colScope = new ColScope();
			List<Resource> resources = new ArrayList<>(schema.getTarget()
					.size());
			List<String> models = new ArrayList<>(schema.getSuppModels().size());
			Map<String, String> resMap = new HashMap<>();

			for (Target target : schema.getTarget()) {
				// The dedup key is the vendor upper-cased in the default locale, plus ":" and the
				// target name. For example, vendors "abc" and "ABC" with the same name "X" both
				// give "ABC:X", so only the first becomes a Resource.
				String restype = target.getVender().toUpperCase(
						Locale.getDefault())
						+ ":" + target.getName();
				if (resMap.containsKey(restype)) {
					continue;
				}
				resMap.put(restype, restype);
				Resource res = new Resource();
				// 全部转化为大写
				res.setLabel(target.getVender().toUpperCase(Locale.getDefault()));
				res.setRestype(target.getName());
				resources.add(res);
			}

			// Model names are deduplicated exactly, with case kept, and in first-seen order.
			Map<String, String> modelMap = new HashMap<>();
			for (InvModel invModel : schema.getSuppModels()) {
				String model = invModel.getModelName();
				if (modelMap.containsKey(model)) {
					continue;
				}
				modelMap.put(model, model);
				models.add(model);
			}

			if (resources.isEmpty() || models.isEmpty()) {
				continue;
			}
			colScope.setResources(resources);
			colScope.setModels(models);
			result.add(colScope);
		}
		return result;
	}

	/**
	 * An inner (non-static) class, so it clears the colPath and tempPath of the runner instance
	 * that created it.
	 */
	public class FileClearThread implements Runnable {
		@Override
		public void run() {
			// The elapsed time is logged in seconds as a double; for example, 1500 ms is logged as
			// 1.5.
			long startTime = System.currentTimeMillis();
			FileUtil.deleteOverdueFile(colPath);
			FileUtil.deleteOverdueFile(tempPath);
			LOGGER.warn("overdue file clear done ,cost {}s",
					(System.currentTimeMillis() - startTime) / 1000.0D);
		}
	}
}
