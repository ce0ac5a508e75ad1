/*
 * Prepares and joins CSV source files for model mapping. prepareSrcFile copies each source table
 * into a temp folder under the destination, prefixes relation-file headers with the table name,
 * and records a CalcFile per table in a shared name-to-file map; joinSourceData then walks the
 * join conditions in order, looks both tables up in that map and hands the work to the nested
 * helper, which delegates to DataRuleUtilPorcessJoin. Methods return 0 on success or an ErrorCode
 * value, stopping at the first failure.
 */
package com.ralledor.col.framework.run.coltasks;

import com.ralledor.col.cbb.protocol.bigdata.BigDataIteration;
import com.ralledor.col.framework.modelsupt.devmodel.model.relationmodel.Relationmodel;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.JoinCondition;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.JoinConditions;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.Source;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.SourceConditions;
import com.ralledor.col.framework.run.inf.ErrorCode;
import com.ralledor.col.framework.run.util.io.CSVReaderEx;
import com.ralledor.col.framework.run.util.io.CsvWriter;
import com.ralledor.col.framework.run.util.mss.MSSProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description <p><strong>数据规则相关工具类。</strong></P> 
 */
public class DataRuleUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(DataRuleUtil.class);

	/**
	 * 临时文件夹
	 */
	private static final String TEMPDIR = "temp";

	/**
	 * 命名空间 ： 联编关系
	 */
	private static final String INVMODEL = "invModel";

	/**
	 * 文件内部分隔符
	 */
	private static final String WAVE = "~";

	/**
	 * dot
	 */
	private static final String DOT = ".";

	/**
	 * csv文件后缀名
	 */
	private static final String CSV = ".csv";

	private DataRuleUtil() {	
		
	}
	
	/**
	 * 检查源数据表过滤条件<code>sourceCfg</code>可用性。
	 * @param sourceCfg 源数据过滤条件
	 * @return 如果有可用条件项，返回true;否则返回false
	 */
	public static boolean checkSourceConditions(SourceConditions sourceCfg) {
		if (null == sourceCfg || null == sourceCfg.getSourceCondition() || sourceCfg.getSourceCondition().isEmpty()) {
			return false;
		}

		return true;
	}

	/**
	 * 检查接入的联编条件JoinConditions是否可用。两种情况返回false：<br>
	 * 1.joinCfg为空<br>
	 * 2.joinCfg的JoinCondition列表为空
	 * @param joinCfg 接入联编配置信息
	 * @return 可用返回true，否则false
	 */
	public static boolean checkJoinConditions(JoinConditions joinCfg) {
		if (null == joinCfg || null == joinCfg.getJoinCondition() || joinCfg.getJoinCondition().isEmpty()) {
			return false;
		}

		return true;
	}

	/**
	 * 执行联编操作。
	 * @param conditions 当前联编的条件双方
	 * @param path 联编目标目录
	 * @param srcFileMap 原始文件列表
	 * @param coluuid 采集 onject id
	 * @return 成功与否。正确返回0，否则返回对应的错误码
	 */
	public static int joinSourceData(final JoinConditions conditions, final String path,
			final Map<String, CalcFile> srcFileMap, String coluuid) {
		// conditions and its condition list must be non-null here; checkJoinConditions tests
		// exactly that.
		int err = 0;
		
		for (JoinCondition condition : conditions.getJoinCondition()) {
			if (!DataRuleUtilInner.checkJoinCondition(condition)) {
				LOGGER.error("model mapping error, join condition is wrong: {}", condition.toString());
				return ErrorCode.MAPPING_CFG_ERROR;
			}
			
			// Table keys are the space prefix from space2prefix followed by the table name, the
			// same form prepareSrcFile stores.
			CalcFile left = FilterSourceData.searchCalcFile(srcFileMap, FilterSourceData.space2prefix(condition.getLeftSpace())
					+ condition.getLeftTable());
			if (null == left) {
				LOGGER.error("col object {} searchCalcFile error, condition: {}", coluuid, condition.toString());
				return ErrorCode.MAPPING_CFG_ERROR;
			}
			
			CalcFile right = FilterSourceData.searchCalcFile(srcFileMap, FilterSourceData.space2prefix(condition.getRightSpace())
					+ condition.getRightTable());
			if (null == right) {
				LOGGER.error("col object {} searchCalcFile error, condition: {}", coluuid, condition.toString());
				return ErrorCode.MAPPING_CFG_ERROR;
			}
			
			// When both sides resolve to equal CalcFile objects, joinFile processes that single
			// file; otherwise joinFiles combines two.
			if (left.equals(right)) {
				err = DataRuleUtilInner.joinFile(srcFileMap, left, path, condition);
			} else {
				err = DataRuleUtilInner.joinFiles(srcFileMap, left, right, path, condition);
			}
			// The first failing condition stops the loop and its code is returned, so later
			// conditions are not run.
			if (0 != err) {
				return err;
			}
		}
		return 0;
	}

	/**
	 * 如果srcFileMap中没有该表名，直接放入；否则把所有指向该表原计算文件的映射都替换为新的计算文件
	 * @param srcFileMap 原始数据集对象
	 * @param tableName 表名称
	 * @param value 源文件对象
	 * 
	 */
	public static void setSrcFileMap(Map<String, CalcFile> srcFileMap, String tableName, CalcFile value) {
		if (!srcFileMap.containsKey(tableName)) {
			srcFileMap.put(tableName, value);
		} else {
			CalcFile old = srcFileMap.get(tableName);
			// Matching uses ==, so every name aliasing the old CalcFile object moves to the new
			// one and joined tables keep pointing at a single file.
			for (Map.Entry<String, CalcFile> entity : srcFileMap.entrySet()) {
				if (entity.getValue() == old) {
					entity.setValue(value);
				}
			}
		}
	}

	/**
	 * 准备计算原始文件到目标目录下。联编关系文件会把表头扩展为带表名前缀的形式，其余文件仅拷贝和命名。
	 * @param source
	 * @param filePath
	 * @param dest
	 * @param srcFileMap
	 * @param coluuid
	 * @return 成功返回0，错误返回对应的错误码
	 */
	public static int prepareSrcFile(final Source source, String filePath, String dest, Map<String, CalcFile> srcFileMap, String coluuid) {
		// Every copy lands in dest/temp/ and is named as the prefixed table name plus .csv.
		String tmpDir = dest + File.separator + TEMPDIR + File.separator;
		int err = 0;
		String dstName = FilterSourceData.space2prefix(source.getSpace()) + source.getTable();
		try {
			File srcFile = new File(filePath);
			File dstFile = new File(tmpDir + dstName + CSV);

			// An existing copy returns 0 at once, leaving srcFileMap unchanged by this call and
			// expanding no header a second time.
			if (dstFile.exists()) {
				//防止文件被重复拷贝落地
				return 0;
			}
			FileUtils.copyFile(srcFile, dstFile);

			// Only files in the invModel space get their headers prefixed; this must follow the
			// copy because it rewrites dstFile in place.
			if (source.getSpace().equals(INVMODEL)) {
				err = DataRuleUtilInner.expandFileHeader(dstFile, coluuid);
				if (0 != err) {
					return err;
				}
			}

			CalcFile calcFile = new CalcFile();
			calcFile.setName(dstName);
			calcFile.addSource(dstName);
			// The canonical path of the copy is stored so later steps read it rather than
			// filePath.
			calcFile.setFilePath(dstFile.getCanonicalPath());
			setSrcFileMap(srcFileMap, dstName, calcFile);
			return 0;
		} catch (IOException e) {
			// Any IOException from copying or from resolving the canonical path maps to
			// INV_DATAFILE_FAIL.
			LOGGER.error("col object {} prepSrcFile failed, copy devfile exception {}", coluuid, e);
			return ErrorCode.INV_DATAFILE_FAIL;
		}
	}

	/**
	 * 从关系模型定义里面找到src->dst的联编类型
	 * @param src 源模型名称
	 * @param dst 目标模型名称
	 * @param isNeCollectorTask 是否为网元采集任务的标识<code>true</code>是，<code>false</code>否
	 * @return 联编类型。联编类型参考web调用接口，返回String类型 <br>
	 *         成功返回类型字段<br>
	 *         失败返回<code>null</code>
	 */
	public static String getRelationType(String src, String dst, boolean isNeCollectorTask) {
		// When isNeCollectorTask is false the empty string is returned rather than null; null only
		// signals a failed lookup for NE tasks.
		String relationtype = "";
		if (isNeCollectorTask) {
			relationtype = DataRuleUtilInner.extractRelationType(src, dst);
			if (relationtype.isEmpty()) {
				return null;
			}
		}
		return relationtype;
	}

	
	/**
	 * 内部功能模块， 为了隔离外部依赖，内部实现单独定义。对外的接口基本与外层方法保持一致
	 */
	static class DataRuleUtilInner {
		/**
		 * One shared join processor backs every helper below.
		 */
		private static final DataRuleUtilPorcessJoin objDataRuleUtilPorcessJoin = new DataRuleUtilPorcessJoin();
		private DataRuleUtilInner() {
			
		}
		
		/**
		 * 检查接入的联编条件JoinCondition是否可用。两种情况返回false：<br>
		 * 1.joinCfg为空<br>
		 * 2.joinCfg为LeftSpace为null或""; LeftTable为null或""; RightSpace为null或""; RightTable为null或""; Filed为null或没有<br>
		 * 其中一条不满足，返回false
		 * @param joinCfg 联编条件
		 * @return 可用返回true，否则false
		 */
		public static boolean checkJoinCondition(JoinCondition joinCfg) {
			return objDataRuleUtilPorcessJoin.checkJoinCondition(joinCfg);
		}

		/**
		 * 如果左右两边的联编csv文件一样，只是执行对表头的重命名即，对所有表头添加前缀，前缀为左表(右表)名称+点号再执行改名
		 * @param srcFileMap 原始文件列表
		 * @param calcFile 计算文件
		 * @param path 目标路径
		 * @param condition 联编条件
		 * @return 成功与否。正确返回0，否则返回对应的错误码
		 */
		public static int joinFile(final Map<String, CalcFile> srcFileMap, final CalcFile calcFile, String path,
				final JoinCondition condition) {
			return objDataRuleUtilPorcessJoin.joinFile(srcFileMap, calcFile, path, condition);
		}

		/**
		 * 联编csv文件对应的表头名字带表名； 左右表头前缀不同，不能改表头了，新生成
		 * @param srcFileMap 原始文件列表
		 * @param left
		 * @param right
		 * @param path 目标路径
		 * @param condition 联编条件
		 * @return 成功与否。正确返回0，否则返回对应的错误码
		 */
		public static int joinFiles(Map<String, CalcFile> srcFileMap, CalcFile left, CalcFile right, String path, JoinCondition condition) {
			return objDataRuleUtilPorcessJoin.joinFiles(srcFileMap, left, right, path, condition);
		}

		/**
		 * 处理联编源文件<code>invFile</code>表头为：<code>表名.表头</code>；如果处理失败，返回错误，不再往后产生影响
		 * @param invFile 联编文件对象
		 * @param coluuid 采集对象id
		 * @returns 返回 错误类型。修改成功：返回0;否则返回错误码
		 */
		public static int expandFileHeader(File invFile, String coluuid) {
			// The file name must contain .csv; the table name is the text before its last
			// occurrence, so T.csv gives T.
			int idx = invFile.getName().lastIndexOf(CSV);
			if (0 > idx) {
				return ErrorCode.INV_RELATIONFILE_FAIL;
			}
			String tableName = invFile.getName().substring(0, idx);
			CSVReaderEx srcCsv = new CSVReaderEx(invFile, true);
			Map<String, Integer> srcHeader = srcCsv.getHeader();
			BigDataIteration<String[]> srcDataBdi = srcCsv.readAll();

			File dest = new File(invFile.getParent());
			// The rewritten data goes to a file named ~T in the same folder, which the code later
			// looks for as ~T.csv.
			String result = WAVE + tableName;

			List<String> dstHeader = new ArrayList<String>(srcHeader.size());
			for (String head : srcHeader.keySet()) {
				// Each header gains the table prefix, so header id in T.csv becomes T.id.
				dstHeader.add(tableName + DOT + head);
			}

			CsvWriter destCsv = null;
			try {
				// 写数据到文件
				destCsv = new CsvWriter(result, dest, false);
				// 导出表头
				destCsv.setHeaders(dstHeader);

				Map<String, Object> rowDataMap;
				String[] row;
				while (srcDataBdi.hasNext()) {
					row = srcDataBdi.next();

					// 将数据根据表头分别存入Map
					rowDataMap = new HashMap<String, Object>();
					for (Map.Entry<String, Integer> entry : srcHeader.entrySet()) {
						// Row values are keyed by the same prefixed names so each one lands under
						// its new header.
						rowDataMap.put(tableName + DOT + entry.getKey(), row[entry.getValue()]);
					}
					destCsv.addRow(rowDataMap);
				}
			} catch (IOException e) {
				LOGGER.error("col object {} expandFileHeader failed, exception {}", coluuid, e);
				return ErrorCode.INV_RELATIONFILE_FAIL;
			} finally {
				if (null != destCsv) {
					destCsv.close();
				}
				srcDataBdi.close();
			}

			String resultPath = invFile.getParent() + File.separator + result + CSV;

			File resultFile = new File(resultPath);
			if (!resultFile.exists()) {
				LOGGER.error("col object {} expandFileHeader failed, rename File {} is not exist: ", coluuid, resultPath);
				return ErrorCode.INV_RELATIONFILE_FAIL;
			}

			try {
				// The original is deleted first so the rename can take its name; a failed rename
				// returns INV_RELATIONFILE_FAIL.
				FileUtils.forceDelete(invFile);

				if (resultFile.renameTo(invFile)) {
					return 0;
				}
				LOGGER.error("col object {} expandFileHeader failed, rename File {} failed", coluuid, resultPath);
				return ErrorCode.INV_RELATIONFILE_FAIL;
			} catch (IOException e) {
				LOGGER.error("col object {} expandFileHeader failed, rename File {} exception {}", new Object[] { coluuid, resultPath, e });
				return ErrorCode.INV_RELATIONFILE_FAIL;
			}
		}

		/**
		 * 从关系模型定义里面找到src->dst的联编类型
		 * @param src 源模型名称
		 * @param dst 目标模型名称
		 * @return 联编类型。联编类型参考web调用接口，返回String类型 <br>
		 *         成功返回类型字段<br>
		 *         失败返回空字符串
		 */
		public static String extractRelationType(String src, String dst) {
			// Relations come from the source model's definition, and a missing or empty list gives
			// the empty string.
			List<Relationmodel.Relation> relationList = MSSProxy.getModelRelDef(src);
			if (null == relationList || relationList.isEmpty()) {
				LOGGER.error("model {} has no relation definition", src);
				return "";
			}

			String relationtype = "";
			for (Relationmodel.Relation relation : relationList) {
				// Every relation is checked and the last one whose target is dst wins; the result
				// is the ordinal of its type as text, so the third enum constant gives "2".
				if (relation.getDst().equals(dst)) {
					relationtype = String.valueOf(relation.getType().ordinal());
				}
			}
			if (relationtype.isEmpty()) {
				LOGGER.error("model {} has no relation with {}", src, dst);
			}
			return relationtype;
		}
	}
}
