/*
 * Applies join conditions to collected CSV files so that columns from different tables can be
 * related row by row. joinFile filters one file that already holds both tables' columns, keeping
 * only rows that satisfy every join field, and puts the result back at the original path.
 * joinFiles builds an inner join of two files into a new file under temp and points both tables'
 * srcFileMap entries at it. DataUtilInner does the reading, matching and CSV writing. A result is
 * usable only when the returned code is 0, and the input files are deleted after a successful
 * join.
 */
package com.ralledor.col.framework.run.coltasks;

import com.ralledor.col.cbb.protocol.bigdata.BigDataIteration;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.JoinCondition;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.JoinField;
import com.ralledor.col.framework.run.inf.ErrorCode;
import com.ralledor.col.framework.run.util.io.CSVReaderEx;
import com.ralledor.col.framework.run.util.io.CsvWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataRuleUtilPorcessJoin {
	private static final Logger LOGGER = LoggerFactory.getLogger(DataRuleUtilPorcessJoin.class);
	private static final String TEMPDIR = "temp";
    private static final String UNDERLINE = "_";  
    private static final String WAVE = "~";
    private static final String DOT = ".";
    private static final String CSV = ".csv";
	
    
    /**************************************************************************
     *
     * Function： checkJoinCondition
     *
     * Description: 校验join条件
     ***************************************************************************/
    public boolean checkJoinCondition(JoinCondition joinCfg){
    	// Rejects a condition that has no join fields. Both tables must also be named and must
    	// differ, so a table is never joined to itself here.
    	if(null == joinCfg || null == joinCfg.getJoinField() || joinCfg.getJoinField().isEmpty()){
    		return false;
    	}
    	if(null == joinCfg.getLeftTable() || joinCfg.getLeftTable().isEmpty()){
    		return false;
    	}
    	else if(null == joinCfg.getRightTable() || joinCfg.getRightTable().isEmpty()){
    		return false;
    	}
    	else if(joinCfg.getLeftTable().equals(joinCfg.getRightTable())){
    		return false;
    	}
    	return true;
    }

    
    /**
     * Used when both tables of the condition are already in one file. Matching rows are written to
     * temp/~<name>.csv, the source is deleted, and the result is renamed onto the source path so
     * the CalcFile keeps its path. Returns 0 or an ErrorCode.
     */
    public int joinFile(Map<String, CalcFile> srcFileMap, CalcFile calcFile, String path,
			JoinCondition condition) {
    	File srcfile = new File(calcFile.getFilePath());
		CSVReaderEx srcCsv = new CSVReaderEx(srcfile, true);
		File dest = new File(path + File.separator + TEMPDIR);
		// The tilde keeps the temporary name apart from the source name; for example, a CalcFile
		// named A_B gives temp/~A_B.csv.
		String result = WAVE + calcFile.getName();
		int err = DataUtilInner.execJoinField(srcCsv, condition, dest, result);
		if(err != 0){
			return err;
		}
		else{
			try{
				// This path must match the file the writer creates from dest and result, with .csv
				// appended.
				File resultFile = new File(path + File.separator + TEMPDIR + File.separator + result + CSV);
				// The source is removed before the rename so the target name is free; renameTo
				// reports failure by returning false, not by throwing.
				FileUtils.forceDelete(srcfile);
				if(!resultFile.exists()){
					LOGGER.error("joinFile failed, dstFile is not exist: {}", resultFile.getCanonicalPath());
					return ErrorCode.INV_DATAFILE_FAIL;
				}
				else if(resultFile.renameTo(srcfile)){
					return 0;
				}
				else{
					LOGGER.error("joinFile failed, rename File {} failed", resultFile.getCanonicalPath());
					return ErrorCode.INV_DATAFILE_FAIL;
				}
			}catch(IOException e){
    			LOGGER.error("joinFile failed, ioexception");
    			return ErrorCode.INV_DATAFILE_FAIL;
    		}
		}
	}
    

	/**
	 * On success, both tables' keys in srcFileMap (space prefix plus table name) map to the merged
	 * CalcFile, and then both inputs are deleted. If a deletion fails, the method returns
	 * INV_DATAFILE_FAIL even though the map has already been updated.
	 */
	public int joinFiles(Map<String, CalcFile> srcFileMap, CalcFile left, CalcFile right,  String path,
			JoinCondition condition) {
		File leftFile = new File(left.getFilePath());
		File rightFile = new File(right.getFilePath());
		CSVReaderEx leftCsv = new CSVReaderEx(leftFile, true);
		CSVReaderEx rightCsv = new CSVReaderEx(rightFile, true);
		File dest = new File(path + File.separator + TEMPDIR);
		CalcFile uniteFile = DataUtilInner.makeUnitCalcFile(left, right, path);
		int err = DataUtilInner.execJoinField(leftCsv, rightCsv, condition, dest, uniteFile.getName());
		if( err != 0 ){
			return err;
		}
		else{
			// 将srcFileMap中的左右两个file都映射到新file
			DataRuleService.getInstance().setSrcFileMap(srcFileMap, FilterSourceData.space2prefix(condition.getLeftSpace()) + condition.getLeftTable(), uniteFile);
			DataRuleService.getInstance().setSrcFileMap(srcFileMap, FilterSourceData.space2prefix(condition.getRightSpace()) + condition.getRightTable(), uniteFile);
			try{
				FileUtils.forceDelete(leftFile);
				FileUtils.forceDelete(rightFile);
				return 0;
		}catch(IOException e){
			LOGGER.error("joinFiles exception {}", e);
			return ErrorCode.INV_DATAFILE_FAIL;
		}
		}
	}
	

	
	/**
	 * The execJoinField overloads choose the single-file or two-file path, and each delegates to
	 * the matching execEqualsField.
	 */
	private static class DataUtilInner {
    	
		public static int execJoinField(CSVReaderEx srcCsv, JoinCondition condition, File dest, String destName) {
			return execEqualsField(srcCsv, condition, dest, destName);
		}
		
		
		/**
		 * Merges both source maps; a key present in both keeps the right-hand value. The name
		 * joins all keys with underscores in HashMap iteration order, so keys a and b give a_b,
		 * and the file goes to path/temp/<name>.csv.
		 */
		public static CalcFile makeUnitCalcFile(CalcFile left, CalcFile right, String path){
			Map<String, String> sourceMap = new HashMap<String, String>();
			sourceMap.putAll(left.getSourceMap());
			sourceMap.putAll(right.getSourceMap());
			String uniteName = "";
			StringBuilder sb = new StringBuilder(uniteName);
			for(Map.Entry<String, String> entry : sourceMap.entrySet()){
				sb.append(entry.getKey()).append(UNDERLINE);
			}
			uniteName = sb.toString();
			// Strips the separator appended after the last key; when there are no keys there is
			// nothing to strip.
			int lastIdx = uniteName.lastIndexOf('_');
			if(0 <= lastIdx){
				uniteName = uniteName.substring(0, lastIdx);
			}
			CalcFile result = new CalcFile();
			result.setName(uniteName);
			result.setFilePath(path + File.separator + TEMPDIR + File.separator + uniteName + CSV);
			result.setSourceMap(sourceMap);
			return result;
		}
		
		
		public static int execJoinField(CSVReaderEx leftCsv, CSVReaderEx rightCsv, JoinCondition condition, File dest, String destName) {
			return execEqualsField(leftCsv, rightCsv, condition, dest, destName);
		}
		
		
		/**
		 * Loads every row into memory, then lets each join field narrow the list in turn, so the
		 * fields combine with AND. Column names are space prefix + table + "." + field and must be
		 * in the header. Bad input or an unknown type returns MAPPING_CFG_ERROR before anything is
		 * written, and the finally block closes the iterator on every return.
		 */
		public static int execEqualsField(CSVReaderEx srcCsv, JoinCondition condition, File dest, String destName) {
			BigDataIteration<String[]> srcDataBdi = null;
			try{
				if (null == srcCsv) {
					return ErrorCode.MAPPING_CFG_ERROR;
				}
				Map<String, Integer> srcHeader = srcCsv.getHeader();
				srcDataBdi = srcCsv.readAll();
				if(null == srcHeader || null == srcDataBdi ){
					return ErrorCode.MAPPING_CFG_ERROR;
				}
				JoinField[] joinFields = condition.getJoinField().toArray(new JoinField[]{});
				if(0 == joinFields.length){
					return ErrorCode.MAPPING_CFG_ERROR;
				}
				// result holds the surviving rows; tempResult collects the rows kept by the
				// current join field.
				List<String[]> result = new ArrayList<String[]>(srcDataBdi.size());// 数据查询结果
				List<String[]> tempResult = new ArrayList<String[]>(srcDataBdi.size());// 数据查询结果
				while (srcDataBdi.hasNext()) {
					result.add(srcDataBdi.next());
				}
				for (JoinField joinField : joinFields) {
					String joinType = joinField.getType();
					if (!"equals".equals(joinType) && !"less".equals(joinType) && !"greater".equals(joinType)) {
						return ErrorCode.MAPPING_CFG_ERROR;
					}
					String leftField = FilterSourceData.space2prefix(condition.getLeftSpace()) + condition.getLeftTable() +
							DOT + joinField.getLeftField();
					String rightField = FilterSourceData.space2prefix(condition.getRightSpace()) + condition.getRightTable() +
							DOT + joinField.getRightField();
					if (!srcHeader.containsKey(leftField)) {
		        		LOGGER.error("execEqualsField failed, the joinField {} of condition {} cannot be found",
		        				leftField, condition.toString());
		    			return ErrorCode.MAPPING_CFG_ERROR;
		 			} else if (!srcHeader.containsKey(rightField)) {
		        		LOGGER.error("execEqualsField failed, the joinField {} of condition {} cannot be found",
		        				rightField, condition.toString());
		    			return ErrorCode.MAPPING_CFG_ERROR;
		 			}
					if(null == srcHeader.get(leftField) || null == srcHeader.get(rightField)){
						return ErrorCode.MAPPING_CFG_ERROR;
					}
					int leftIdx = srcHeader.get(leftField);
					int rightIdx = srcHeader.get(rightField);
					for (String[] row : result) {
						String leftValue = row[leftIdx];
						String rightValue = row[rightIdx];
						// Each clause is true whenever its type is not the current one, so only
						// the clause for joinType actually filters. The less and greater types
						// compare with String.compareTo, which is lexicographic: left 10 and right
						// 9 passes less because '1' sorts before '9'.
						if((!"equals".equals(joinType) || row[rightIdx].equals(leftValue))
								&& (!joinType.equals("less") || 0 >= leftValue.compareTo(rightValue))
								&& (!joinType.equals("greater") || 0 <= leftValue.compareTo(rightValue))){
							tempResult.add(row);
						}
					}
					// The kept rows are swapped back in so the next join field sees only rows that
					// passed all earlier fields.
					result.clear();
					result.addAll(tempResult);
					tempResult.clear();
				}
				return writeDestCsv(dest, destName, srcHeader, result);
			}finally {
				if(null != srcDataBdi){
					srcDataBdi.close();
				}
			}
		}


		/**
		 * Writes the rows under the source column names, in srcHeader key order, turning each row
		 * into a name-to-value map. The writer is closed in every case; an IOException gives
		 * INV_DATAFILE_FAIL, otherwise the result is 0.
		 */
		private static int writeDestCsv(File dest, String destName, Map<String, Integer> srcHeader, List<String[]> srcData) {
			CsvWriter destCsv = null;
			try{
				destCsv = new CsvWriter(destName, dest, false);
				List<String> heads = new ArrayList<String>();
				heads.addAll(srcHeader.keySet());
				destCsv.setHeaders(heads);
				for(String[] row : srcData){
					Map<String, Object> rowDataMap = DataRuleService.getInstance().handleRowDataMap(srcHeader, row);
					destCsv.addRow(rowDataMap);
				}
			} catch (IOException e) {
				LOGGER.error("execEqualsField failed, exception {}", e);
				return ErrorCode.INV_DATAFILE_FAIL;
			} finally {
				if (null != destCsv) {
					destCsv.close();
				}
			}
			return 0;
		}
		
		
		/**
		 * Resolves the join column indexes on both sides first; a missing column closes both
		 * iterators and returns before any writer exists. Each left row is then matched against
		 * the whole right side through searchData, so the cost is left rows times right rows. Left
		 * rows with no match produce no output.
		 */
		public static int execEqualsField(CSVReaderEx leftCsv, CSVReaderEx rightCsv, JoinCondition condition, File dest, String destName) {
			Map<String, Integer> leftHeader = leftCsv.getHeader();// 数据头
			BigDataIteration<String[]> leftDataBdi = leftCsv.readAll();// 数据
			Map<String, Integer> rightHeader = rightCsv.getHeader();// 数据头
			BigDataIteration<String[]> rightDataBdi = rightCsv.readAll();// 数据
			List<String> resultHeader = new ArrayList<String>();
			resultHeader.addAll(leftHeader.keySet());
			// The output header lists every left column followed by every right column.
			resultHeader.addAll(rightHeader.keySet());
			//从左向右参考
			JoinField[] joinFields = condition.getJoinField().toArray(new JoinField[]{});
			Integer[] leftIdxs = new Integer[joinFields.length];
			Integer[] rightIdxs = new Integer[joinFields.length];
	       	for(int i = 0; i < joinFields.length; i ++){
	       		JoinField joinField = joinFields[i];
	       		String leftField = FilterSourceData.space2prefix(condition.getLeftSpace()) + condition.getLeftTable() +
	       				DOT + joinField.getLeftField();
	       		if (!leftHeader.containsKey(leftField)) {
	        		LOGGER.error("execEqualsField failed, the joinField {} of condition {} cannot be found",
	        				leftField, condition.toString());
	    			leftDataBdi.close();
	    			rightDataBdi.close();
	        		return ErrorCode.MAPPING_CFG_ERROR;
	 			}
	       		leftIdxs[i] = leftHeader.get(leftField);
	       		String rightField = FilterSourceData.space2prefix(condition.getRightSpace()) + condition.getRightTable() +
	       				DOT + joinField.getRightField();
	       		if (!rightHeader.containsKey(rightField)) {
	        		LOGGER.error("execEqualsField failed, the joinField {} of condition {} cannot be found",
	        				rightField, condition.toString());
	    			leftDataBdi.close();
	    			rightDataBdi.close();
	        		return ErrorCode.MAPPING_CFG_ERROR;
	 			}
	       		rightIdxs[i] = rightHeader.get(rightField);
	       	}
			CsvWriter destCsv = null;
			try {
				destCsv = new CsvWriter(destName, dest, false);
				destCsv.setHeaders(resultHeader);
				while(leftDataBdi.hasNext()){
		       		String[] row = leftDataBdi.next();
		       		// 每次都在迭代器中重新搜索右侧数据
		       		List<String[]> result = DataRuleService.getInstance().searchData(row, leftIdxs, rightDataBdi, rightIdxs, joinFields);
		       		// searchData consumes the right iterator, so it is rewound before the next
		       		// left row.
		       		rightDataBdi.reset();// 重置迭代器
		       		if (result.isEmpty()) {
						continue;
					} else {
						// One output row is written per matching right row. Right values are put
						// after the left ones, so a column name found on both sides keeps the
						// right value.
						for (String[] rightLine : result) {// 每个左侧数据都可能命中多条右侧数据，都要保存到临时文件中去
							Map<String, Object> rowDataMap = DataRuleService.getInstance().handleRowDataMap(leftHeader, row);
							for(Map.Entry<String, Integer> entry : rightHeader.entrySet()){
								rowDataMap.put(entry.getKey(), rightLine[entry.getValue()]);
							}
							destCsv.addRow(rowDataMap);
						}
					}
		       	}
			} catch (IOException e) {
				LOGGER.error("execEqualsField failed, exception {}", e);
				return ErrorCode.INV_DATAFILE_FAIL;
			} finally {
	            // On success and on failure alike, the left iterator and the writer go to
	            // closeWrite and the right iterator is closed here.
	            DataRuleService.getInstance().closeWrite(leftDataBdi, destCsv);
	            rightDataBdi.close();
			}
			return 0;
		}
		
    }

}
