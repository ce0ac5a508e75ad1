package com.ralledor.col.framework.run.model;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Only row is copied in and out. The other fields are shared references that either side can
 * change.
 */
public class BuildInvRowPojo {
	private InvNode invNode;
	private List<String> heads;
	private Map<String,Integer> invFieldMap;
	private String[] row;
	private Map<String,Object> rowDataMap;
	
	/**
	 * @return the row
	 */
	public String[] getRow() {
		// Throws NullPointerException if no row has been set.
		return Arrays.copyOf(row, row.length);
	}
	/**
	 * @param row the row to set
	 */
	public void setRow(String[] row) {
		// A null row throws NullPointerException. Later changes to the caller's array do not reach
		// the stored copy.
		this.row = Arrays.copyOf(row, row.length);
	}
	/**
	 * @return the invNode
	 */
	public InvNode getInvNode() {
		return invNode;
	}
	/**
	 * @param invNode the invNode to set
	 */
	public void setInvNode(InvNode invNode) {
		this.invNode = invNode;
	}
	/**
	 * @return the heads
	 */
	public List<String> getHeads() {
		return heads;
	}
	/**
	 * @param heads the heads to set
	 */
	public void setHeads(List<String> heads) {
		this.heads = heads;
	}
	/**
	 * @return the invFieldMap
	 */
	public Map<String, Integer> getInvFieldMap() {
		return invFieldMap;
	}
	/**
	 * @param invFieldMap the invFieldMap to set
	 */
	public void setInvFieldMap(Map<String, Integer> invFieldMap) {
		this.invFieldMap = invFieldMap;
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
}
