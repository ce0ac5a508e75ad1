/*
 * Offers row helpers for rule-based data filtering through one shared instance: closing a reader
 * and writer pair, turning a CSV row into a name-to-value map, classifying join types, filtering a
 * right-hand table against one left row by join fields, and updating a table-to-file map.
 */
package com.ralledor.col.framework.run.coltasks;

import com.ralledor.col.cbb.protocol.bigdata.BigDataIteration;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.JoinField;
import com.ralledor.col.framework.run.util.io.CsvWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description <p><strong>数据计算过滤功能类</strong></p>
 */
public final class DataRuleService {
	/**
	 * DataRuleService init
	 */
	private static DataRuleService ruleService = new DataRuleService();

	private DataRuleService() {
		super();
	}

	/**
	 * return one dataRuleService
	 * @return
	 */
	public static DataRuleService getInstance() {
		return ruleService;
	}

	/**
	 * 关闭写；关闭读
	 * 
	 * @param srcDataBdi
	 * @param destCsv
	 */
	public void closeWrite(BigDataIteration<String[]> srcDataBdi, CsvWriter destCsv) {
		// destCsv may be null and is then skipped; srcDataBdi must be non-null.
		if (null != destCsv) {
			destCsv.close();
		}
		srcDataBdi.close();
	}

	/**
	 * 获取每行数据的标头关系
	 * 
	 * @param srcHeader
	 * @param row
	 * @return
	 */
	public Map<String, Object> handleRowDataMap(Map<String, Integer> srcHeader,
	        String[] row) {
		Map<String, Object> rowDataMap = new HashMap<String, Object>();

		for (Map.Entry<String, Integer> entry : srcHeader.entrySet()) {
			// Every header index must fall within the row or the array access throws; header
			// {id=0, name=1} with row ["7","a"] gives {id=7, name=a}.
			rowDataMap.put(entry.getKey(), row[(entry.getValue()).intValue()]);
		}
		return rowDataMap;
	}

	/**
	 * equals功能是否为true
	 * 
	 * @param type
	 * @return
	 */
	public boolean isEqualsTrue(String type) {
		return "equals".equals(type) || "euqals".equals(type);
	}

	/**
	 * less或者greater功能
	 * 
	 * @param type
	 * 
	 * @return
	 */
	public boolean isLessOrGreater(String type) {
		return "less".equals(type) || "greater".equals(type);
	}

	/**
	 * join规则筛选服务
	 * 
	 * @param leftRowData 左边的一行原始数据
	 * @param leftIdxs JoinField左边field的数据下标位置
	 * @param rightTableData 右边的原始对象数据集
	 * @param rightIdxs JoinField右边field的数据下标位置
	 * @param joinFields JoinField
	 * 
	 * @return 过滤的结果数据集
	 */
	public List<String[]> searchData(String[] leftRowData, Integer[] leftIdxs, BigDataIteration<String[]> rightTableData,
	        Integer[] rightIdxs, JoinField[] joinFields) {

		// rightTableData is drained completely before any check, so the iteration is consumed even
		// when an empty list is returned.
		List<String[]> result = new ArrayList<String[]>(rightTableData.size());
		List<String[]> tempResult = new ArrayList<String[]>(rightTableData.size());
		
		while (rightTableData.hasNext()) {
			result.add(rightTableData.next());
		}
		
		// The three arrays are matched by position, so their lengths must agree and be non-zero.
		if (joinFields.length == 0 || leftIdxs.length != joinFields.length || rightIdxs.length != joinFields.length) {
			return Collections.emptyList();
		}

		for (int i = 0; i < joinFields.length; i++) {
			String joinType = joinFields[i].getType();
			
			// A field with any other type ends the search with an empty list, even after earlier
			// fields have narrowed the rows.
			if (!isEqualsTrue(joinType) && !isLessOrGreater(joinType)) {
				return Collections.emptyList();
			}
			
			int leftIdx = leftIdxs[i];
			int rightIdx = rightIdxs[i];
			String leftValue = leftRowData[leftIdx];

			for (String[] row : result) {
				// Values are compared as strings: "less" keeps rows whose right value sorts at or
				// before the left value, so with left "9" a right value "10" is kept because "10"
				// sorts before "9".
				if ((isEqualsTrue(joinType) && !row[rightIdx].equals(leftValue))
						|| ("less".equals(joinType) && row[rightIdx].compareTo(leftValue) > 0)
						|| ("greater".equals(joinType) && row[rightIdx].compareTo(leftValue) < 0)) {
					continue;
				}
				tempResult.add(row);
			}
			
			// Each field filters the survivors of the previous one, so a row stays only if every
			// field holds.
			result.clear();
			result.addAll(tempResult);
			tempResult.clear();
		}
		return result;
	}

	/**
	 * 如果srcFileMap中没有该表名，直接放入；否则把所有指向该表原计算文件的映射都替换为新的计算文件
	 * @param srcFileMap 原始数据集对象
	 * @param tableName 表名称
	 * @param value 源文件对象
	 * 
	 */
	public void setSrcFileMap(Map<String, CalcFile> srcFileMap, String tableName, CalcFile value) {
		if (!srcFileMap.containsKey(tableName)) {
			srcFileMap.put(tableName, value);
		} else {
			CalcFile old = srcFileMap.get(tableName);
			for (Map.Entry<String, CalcFile> entity : srcFileMap.entrySet()) {
				// Identity comparison moves every table name sharing the old CalcFile object; if A
				// and B both point to F, replacing A with G also points B to G.
				if (entity.getValue() == old) {
					entity.setValue(value);
				}
			}
		}
	}
}
