/*
 * Reads a model's configuration over REST to pull out its property names and relation definitions,
 * and posts a file reference to an import service to get back a task id. getModelProperty and
 * getModelRelDef each send the same GET to MODELCFG_URL plus the model name. getModelProperty then
 * walks resourceEntities[0].infomodel.basic.property and an optional extension.property, using the
 * check helpers, which return null when a child node is missing so each step needs only one null
 * test. In all three public calls, a null response, a non-200 status or a caught exception is
 * logged and turns into a null return instead of a thrown error. importCalFile runs the path
 * through cacheFile before building its request body.
 */
package com.ralledor.col.framework.run.util.mss;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.ralledor.col.framework.modelsupt.devmodel.model.relationmodel.Relationmodel.Relation;
import com.ralledor.col.framework.run.model.Relationtype;
import com.ralledor.col.framework.run.util.validate.JsonField;
import com.utraffic.cbb.common.cache.dfs.DummyCache;
import com.utraffic.cbb.common.resthelper.RestfulProxy;
import com.utraffic.cbb.common.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSSProcessModelAndFile {
	
    /**
     * The only HTTP status treated as success; any other status makes the calling method log it
     * and return null.
     */
    public static final int STATUS_OK = 200;

    /**
     * The model name is appended with no separator or encoding, so the name "abc" is requested at
     * this path followed directly by "abc".
     */
    private static final String MODELCFG_URL="/rest/pmeresmgmt/v1/models/";
    
    private static final String IMPORT_INVCAL_URL="/rest/prepareservice/v1/res";
	
    private static final Logger LOGGER=LoggerFactory.getLogger(MSSProcessModelAndFile.class);
    
    /**
     * Shared Jackson mapper used only to parse response bodies into trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * 获取目标模型支持的扩展属性
	 */
    public List<String> getModelProperty(String modelName){
    	try{
    		 // 组装Restful请求数据
		 	RestfulParametes restparametes = new RestfulParametes();
		 	// The request has no extra parameters or headers; the whole target is carried in the
		 	// URL.
		 	RestfulResponse rsp = RestfulProxy.get(MSSProcessModelAndFile.MODELCFG_URL+modelName, restparametes);
		 	
		 	if(rsp==null){
		 		LOGGER.error("model {} getModelProperty from inv but rsp is null",modelName);
		 		return null;
		 	}
		 	if(MSSProcessModelAndFile.STATUS_OK!=rsp.getStatus()){
		 		LOGGER.error("model {} getModelProperty from inv but status is {}",modelName,rsp.getStatus());
		 		return null;
		 	}
		 	
		 	if(null==rsp.getResponseContent()){
		 		return null;
		 	}
		 	// checkObj returns null when the parsed tree has no resourceEntities child, which ends
		 	// the lookup with null.
		 	JsonNode obj = MAPPER.readTree(rsp.getResponseContent());
		 	JsonNode checkedObj = checkObj(obj);
		 	if(checkedObj==null){
		 		return null;
		 	}
    		JsonNode arr = checkedObj.get("resourceEntities");
    		JsonNode checkedArr = checkArr(arr);
    		// Only the first entity is read; an empty array or a missing first element gives null.
    		if(checkedArr==null||checkedArr.get(0)==null){
    			return null;
    		}
    		JsonNode info = checkedArr.get(0);
    		// checkInfoModel already requires infomodel to hold basic, and checkBasic also
    		// requires basic.property; if infomodel is null, checkBasic returns null, so the null
    		// test below covers both.
    		JsonNode infomodel = checkInfoModel(info);
    		JsonNode basic = checkBasic(infomodel);
    		if(basic==null){
    			return null;
    		}
    		JsonNode pro = basic.get("property");
    		// Names keep document order, basic first and then extension: basic [{name:a},{name:b}]
    		// plus extension [{name:c}] gives [a, b, c].
    		List<String> rspProList=new ArrayList<String>(1);
    		for(int i=0;i<pro.size();i++){
    			JsonNode data = pro.get(i);
    			rspProList.add(JsonField.getJsonField(data, "name"));
    		}
    		// When the extension node is absent, the basic names already collected are returned.
    		if(infomodel.get("extension")==null){
    			return rspProList;
    		}
    		JsonNode extension = infomodel.get("extension");
    		if(null!=extension){
    			// An extension without a property child adds no names.
    			JsonNode extPro = extension.path("property");
    			for(int i=0;i<extPro.size();i++){
    				JsonNode data = extPro.get(i);
        			rspProList.add(JsonField.getJsonField(data, "name"));
        		}
    		}
    		return rspProList;
	
    	}catch(ServiceException e){
    		LOGGER.error("model {} getModelProperty from inv exception {}",modelName,e);
			return null;
	 	} catch (IOException e) {
	 		LOGGER.error("model {} getModelProperty from inv exception {}",modelName,e);
			return null;
		}
    }
    
    
    /**
	 * 获取目标模型支持的联合对象定义
	 */
    public List<Relation> getModelRelDef(String modelName){
    	try{
    		 // 组装Restful请求数据
		 	RestfulParametes restparametes = new RestfulParametes();
		 	// This is the same request getModelProperty sends, so a caller that needs both
		 	// properties and relations makes two calls.
		 	RestfulResponse rsp = RestfulProxy.get(MSSProcessModelAndFile.MODELCFG_URL+modelName, restparametes);
		 	
		 	if(rsp==null){
		 		LOGGER.error("model {} getModelRelDef from inv but rsp is null",modelName);
		 		return null;
		 	}
		 	if(MSSProcessModelAndFile.STATUS_OK!=rsp.getStatus()){
		 		LOGGER.error("model {} getModelRelDef from inv but status is {}",modelName,rsp.getStatus());
		 		return null;
		 	}
		 	
		 	JsonNode obj = MAPPER.readTree(rsp.getResponseContent());
		 	// Unlike the property path, relationmodel is read from the top of the response, not
		 	// from inside resourceEntities.
		 	if(obj==null||obj.get("relationmodel")==null){
		 		return null;
		 	}
    		JsonNode arr = obj.get("relationmodel");
    		List<Relation> result = new ArrayList<Relation>(0);
    		// Each element gives one Relation; the text of the type field is turned into a
    		// Relationtype through fromValue, and the other three fields are copied as strings.
    		for(JsonNode relNode : arr){
    			Relation item = new Relation();
    			item.setDst(JsonField.getJsonField(relNode, "dst"));
    			item.setOwner(JsonField.getJsonField(relNode, "owner"));
    			item.setSrc(JsonField.getJsonField(relNode, "src"));
    			item.setType(Relationtype.fromValue(JsonField.getJsonField(relNode, "type")));
    			result.add(item);
    		}
    		return result;
	
    	}catch(ServiceException e){
    		LOGGER.error("model {} getModelRelDef from inv exception {}",modelName,e);
			return null;
	 	} catch (IOException e) {
	 		LOGGER.error("model {} getModelRelDef from inv exception {}",modelName,e);
			return null;
		}
    }
    
    public String importCalFile(String filePath){
    	try{
    		// 组装Restful请求数据
		 	RestfulParametes restparametes = new RestfulParametes();
		 	// The body is sent as UTF-8 JSON, which matches the serialized list built below.
		 	restparametes.putHttpContextHeader("Content-Type", "application/json;charset=UTF-8");
		 	List<Map<String,Object>> calList = new ArrayList<Map<String,Object>>();
		 	// The request body is a one-element list: dsrcid is fixed to "default", proctype to
		 	// "ALL", and datapath holds whatever cacheFile returns for the given path.
		 	Map<String,Object> calData = new HashMap<String,Object>();
		 	calData.put("dsrcid", "default");
		 	calData.put("proctype", "ALL");
		 	calData.put("datapath", cacheFile(filePath));
		 	calList.add(calData);
		 	restparametes.setRawData(JsonUtil.toJson(calList));
		 	RestfulResponse rsp = RestfulProxy.post(MSSProcessModelAndFile.IMPORT_INVCAL_URL, restparametes);
		 	
		 	if(rsp==null){
		 		LOGGER.error("importCalFile to cal prepare but rsp is null");
		 		return null;
		 	}
		 	if(MSSProcessModelAndFile.STATUS_OK!=rsp.getStatus()){
		 		LOGGER.error("importCalFile to cal prepare but status is {}",rsp.getStatus());
		 		return null;
		 	}
		 	
		 	// The response is mapped onto InvCalRsp; only the first entry of its data list is
		 	// used.
		 	InvCalRsp<List<Map<String,String>>> calRsp = JsonUtil.fromJson(rsp.getResponseContent(), InvCalRsp.class);
    		if(null==calRsp.getData() || calRsp.getData().isEmpty()){
    			LOGGER.error("importCalFile to cal prepare but return data {} is invalid",rsp.getResponseContent());
    			return null;
    		}
    		
    		Map<String,String> calRet = calRsp.getData().get(0);
    		// A first entry that is null or has no taskid key is treated the same as empty data:
    		// it is logged with the raw response and null is returned.
    		if(null==calRet || !calRet.containsKey("taskid")){
    			LOGGER.error("importCalFile to cal prepare but return data {} is invalid",rsp.getResponseContent());
    			return null;
    		}
    		return calRet.get("taskid");
	 	}catch(ServiceException e){
    		LOGGER.error("importCalFile to cal prepare exception {}",e);
			return null;
	 	}
    }
    
    /**
     * Returns the value the cache gives back for the stored path; on IOException it returns the
     * original path, so the import request is still sent, carrying the raw path.
     */
    private String cacheFile(String dataPath){
		try {
			return DummyCache.getInstance().set(dataPath);
		} catch (IOException e) {
			LOGGER.error("put data to cache exception,{} ",e);
			return dataPath;
		}
	}
    
    /**
     * Returns its input unchanged when resourceEntities is present, and null otherwise, so callers
     * can chain with a single null test.
     */
    public JsonNode checkObj(JsonNode obj){
    	if(obj==null||obj.get("resourceEntities")==null){
	 		return null;
	 	}else{
	 		return obj;
	 		}
    }
    
    /**
     * A size of zero, for an empty array or a node with no elements, counts as absent, just like
     * null.
     */
    public JsonNode checkArr(JsonNode arr){
    	if(arr==null||arr.size()<=0){
    		return null;
    	}else{
    		return arr;
    		}
    }
    
    /**
     * Unlike checkObj, this returns the infomodel child rather than its input, and only when that
     * child holds basic.
     */
    public JsonNode checkInfoModel(JsonNode info){
    	if(info==null||info.get("infomodel")==null){
    		return null;
    	}else{
    		JsonNode infomodel = info.get("infomodel");
    		if(infomodel==null||infomodel.get("basic")==null){
    			return null;
    		}else{
        		return infomodel;
        		}
    		}
    }
    
    /**
     * Returns the basic child only when it holds property, so getModelProperty can read
     * basic.property without another check.
     */
    public JsonNode checkBasic(JsonNode infomodel){
    	if(infomodel==null||infomodel.get("basic")==null){
    		return null;
    	}else{
    		JsonNode basic = infomodel.get("basic");
    		if(basic==null||basic.get("property")==null){
    			return null;
    		}else{
        		return basic;
        		}
    		}
    }
}
