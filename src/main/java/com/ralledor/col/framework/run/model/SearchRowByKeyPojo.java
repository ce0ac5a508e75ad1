package com.ralledor.col.framework.run.model;

import com.ralledor.col.cbb.protocol.bigdata.BigDataIteration;
import com.ralledor.col.framework.run.coltasks.ExecRule;

import java.util.Map;

/**
 * Fields are shared references and null until set, and isNeCollectorTask defaults to false. The
 * boolean accessors follow the Lombok form used in ExecFieldMappingPojo: isNeCollectorTask() and
 * setNeCollectorTask().
 */
public class SearchRowByKeyPojo {
    
    private BigDataIteration<String[]> compDataBdi;
    private ExecRule execRule;
    private Map<String,Object> rowDataMap;
    private Map<String,Integer> compHeader;
    private boolean isNeCollectorTask;

	public boolean isNeCollectorTask() {
		return isNeCollectorTask;
	}
	public void setNeCollectorTask(boolean isNeCollectorTask) {
		this.isNeCollectorTask = isNeCollectorTask;
	}
	/**
	 * @return the compDataBdi
	 */
	public BigDataIteration<String[]> getCompDataBdi() {
		return compDataBdi;
	}
	/**
	 * @param compDataBdi the compDataBdi to set
	 */
	public void setCompDataBdi(BigDataIteration<String[]> compDataBdi) {
		this.compDataBdi = compDataBdi;
	}
	/**
	 * @return the execRule
	 */
	public ExecRule getExecRule() {
		return execRule;
	}
	/**
	 * @param execRule the execRule to set
	 */
	public void setExecRule(ExecRule execRule) {
		this.execRule = execRule;
	}
	/**
	 * @return the rowDataMap
	 */
	public Map<String, Object> getRowDataMap() {
		return rowDataMap;
	}
	/**
	 * @param rowDataMap the rowDataMap to set
	 */
	public void setRowDataMap(Map<String, Object> rowDataMap) {
		this.rowDataMap = rowDataMap;
	}
	/**
	 * @return the compHeader
	 */
	public Map<String, Integer> getCompHeader() {
		return compHeader;
	}
	/**
	 * @param compHeader the compHeader to set
	 */
	public void setCompHeader(Map<String, Integer> compHeader) {
		this.compHeader = compHeader;
	}
}
