package com.ralledor.col.framework.run.model;

import com.ralledor.col.cbb.protocol.bigdata.BigDataIteration;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.ExtId;

import java.util.List;
import java.util.Map;

/**
 * Plain holder. Setters keep the given references and getters return them, so the uuids list and
 * the srcData iteration stay shared with the caller. Every field is null until set.
 */
public class BuildInvIdPojo {
	private InvNode invNode;
	private Map<String,Integer> srcHeader;
	private BigDataIteration<String[]> srcData;
	private ExtId extId;
	private List<String> uuids;
	
	/**
	 * @return the invNode
	 */
	public InvNode getInvNode() {
		return invNode;
	}
	/**
	 * @return the srcHeader
	 */
	public Map<String, Integer> getSrcHeader() {
		return srcHeader;
	}
	/**
	 * @return the srcData
	 */
	public BigDataIteration<String[]> getSrcData() {
		return srcData;
	}
	/**
	 * @return the extId
	 */
	public ExtId getExtId() {
		return extId;
	}
	/**
	 * @return the uuids
	 */
	public List<String> getUuids() {
		return uuids;
	}
	/**
	 * @param invNode the invNode to set
	 */
	public void setInvNode(InvNode invNode) {
		this.invNode = invNode;
	}
	/**
	 * @param srcHeader the srcHeader to set
	 */
	public void setSrcHeader(Map<String, Integer> srcHeader) {
		this.srcHeader = srcHeader;
	}
	/**
	 * @param srcData the srcData to set
	 */
	public void setSrcData(BigDataIteration<String[]> srcData) {
		this.srcData = srcData;
	}
	/**
	 * @param extId the extId to set
	 */
	public void setExtId(ExtId extId) {
		this.extId = extId;
	}
	/**
	 * @param uuids the uuids to set
	 */
	public void setUuids(List<String> uuids) {
		this.uuids = uuids;
	}
}
