/*
 * Stores one-to-many relations from a source uuid to a list of destination uuids, in a HashMap
 * with no fixed key order. addRelation creates the list on a source's first relation and appends
 * later ones, keeping duplicates. getDstUuids returns that same list, or null for an unknown
 * source.
 */
package com.ralledor.col.framework.run.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkData {
     /*example:{   
     * 			...
	 * 			uuidi : [uuidi1, uuidi2, uuidi3],
	 * 			...
	 * 			... 
	 * 		}*/
	protected Map<String, List<String>> relationMap;
	
	public LinkData() {
		this.relationMap = new HashMap<String, List<String>>();
	}
	
	public List<String> getDstUuids(String srcUuid) {
		if (relationMap.containsKey(srcUuid)) {
			return relationMap.get(srcUuid);
		}
		
		return null;
	}
	
	/**
	 * For example, adding (a,x), (a,y) and then (a,x) leaves a → [x, y, x].
	 */
	public void addRelation(String srcUuid, String dstUuid) {
		List<String> dstUuids = null;
		if (relationMap.containsKey(srcUuid)) {
			dstUuids = relationMap.get(srcUuid);
		}
		
		if (null == dstUuids) { //增加一条新的srcUuid->dstUuids关系
			dstUuids = new ArrayList<String>();
			dstUuids.add(dstUuid);
			relationMap.put(srcUuid, dstUuids);
		} else { //srcUuid已存在，将dstUuid添加到[dstUuids]
			dstUuids.add(dstUuid);
		}
	}

	public Map<String, List<String>> getRelationMap() {
		return relationMap;
	}
}
