/*
 * Holds one mapping rule together with a map from device model name to the local path of that
 * model's CSV file.
 */
package com.ralledor.col.framework.run.coltasks;

import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.Mappingrule;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ExecRule {
	protected Mappingrule mappingrule = null;
	protected Map<String,String> devFileMap = null;
		
	
	
	/***********************************************************
	 * 
	 * 
	 * Function： addDevFile
	 *
	 * Description: 添加dev文件到 <devModelName, devFilePath>map中
	 *
	 * @param devModelName	设备文件类型，如IOBoard
	 * @param devFilePath	本地文件系统上的绝对路径。如/root/coldata/0003349181/devModel/0003349181_IOBoard.csv
	 *************************************************************/
	public void addDevFile(String devModelName, String devFilePath){
		// The map is created on first use, so it stays null until a file is added or a map is set.
		// Adding the same name again replaces its path.
		if(null == this.devFileMap){
			this.devFileMap = new HashMap<String, String>();
		}
		this.devFileMap.put(devModelName, devFilePath);
	}
	
	
	public Mappingrule getMappingRule() {
		return mappingrule;
	}
	
	public String toString(){
		// Prints every field by reflection, including the whole map.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}


	public void setMappingrule(Mappingrule mappingrule) {
		this.mappingrule = mappingrule;
	}


	public void setDevFileMap(Map<String, String> devFileMap) {
		this.devFileMap = devFileMap;
	}
	
	public Map<String, String> getDevFileMap(){
		return this.devFileMap;
	}
	
}
