/*
 * Builds CommParam objects for a network element, a controller or an access object by querying
 * REST inventory services. For an element or a controller, a basic-info query creates the
 * CommParam, a relation query lists its communication-object ids, and each id is fetched and
 * merged into that same CommParam in turn. An element also gets SNMP v2c or v3 entries, looked up
 * from performance inventory by its manage IP. For an access object, an instance query yields the
 * protocol, which then selects the commparam query that produces one HTTPS entry. Failures are
 * logged and lead to null or a partly filled result.
 */
package com.ralledor.col.framework.run.util.mss;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.json.util.ObjectMapperUtil;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.AuthType;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.PrivacyType;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.SnmpVersion;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.V1And2cSnmpParam;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.V3SnmpParam;
import com.ralledor.col.framework.interaction.inf.AuthInfo;
import com.ralledor.col.framework.interaction.inf.AuthInfoModel;
import com.ralledor.col.framework.interaction.inf.CommParam;
import com.ralledor.col.framework.interaction.inf.CommParamModel;
import com.ralledor.col.framework.interaction.inf.CommParameter;
import com.ralledor.col.framework.modelsupt.inf.model.ProtocolType;
import com.ralledor.framework.model.InvResp;
import com.utraffic.cbb.common.resthelper.RestfulProxy;
import com.utraffic.cbb.common.util.JsonUtil;
import com.utraffic.cbb.sdk.perfinv.PerfInvDatas;
import com.utraffic.cbb.sdk.perfinv.PerfInvService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSSProcessCommParam {

    /**
     * Both this and SC_OK equal 200; the element, controller and first access-object checks use
     * this one, and SC_OK is used only for the access-object parameter query.
     */
    private static final int STATUS_OK = 200;
    /**
     * Only page 1 is requested, so at most 3000 SNMP records matching an IP are examined.
     */
    private static final int PAGE_SIZE = 3000;
    /**
     * The keys below are read from each SNMP inventory record in buildSnmpParaInfo.
     */
    private static final String SNMP_COMMUNITY_RD = "community_rd";
    private static final String SNMP_PORT_NUM = "port";
    private static final String SNMP_USERNAME = "userName";
    private static final String SNMP_AUTH_PROTOCOL = "authProtocol";
    private static final String SNMP_AUTH_KEY = "authPswd";
    private static final String SNMP_PRIV_PROTOCOL = "privProtocol";
    private static final String SNMP_PRIV_PRIVACY = "privPswd";
    private static final String SNMP_VERSION = "snmp_version";
    /**
     * These path prefixes are completed by appending the element, controller or comm-object id;
     * the two relation URLs instead take the id as the src-ids query parameter.
     */
    private static final String NEINFO_URL = "/rest/resdiscoveryservice/v1/me/";
    private static final String OSINFO_URL = "/rest/pmeresmgmt/v1/resources/OS/objects/";
    private static final String NERELATION_URL = "/rest/pmeresmgmt/v1/resources/ME-CommonPara/relation-objects";
    private static final String OSRELATION_URL = "/rest/pmeresmgmt/v1/resources/OS-CommonPara/relation-objects";
    private static final String COMM_URL = "/rest/resdiscoveryservice/v1/resources/login-info/";
    private static final String ATTR_PARAM = "fields";
    private static final String TYPE_PARAM = "type";                      //类型
    private static final String DST_TYPE_PARAM = "dst-type";                //关联分类
    private static final String SRC_UUIDS_PARAM = "src-ids";                //关联对象
    private static final String ALL = "all";
    /**
     * Field names requested from the element endpoint; the reply is then read under their
     * upper-cased forms, e.g. PRODUCTTYPE.
     */
    private static final String PRODUCTTYPE = "productType";                //产品名称
    private static final String PRODUCTVERSION = "productVersion";          //产品版本  
    /**
     * Controllers report their version under this key, unlike the productVersion key used for
     * elements.
     */
    private static final String VERSION = "version";//产品版本
    private static final String MANUFACTURER = "manufacturer";              //厂商名称
    private static final String IPADDRESS = "ipAddr";
    private static final String COMMONPARA = "CommonPara";
    /**
     * Key that holds each related object's id in relation replies.
     */
    private static final String DST_UUID = "id";  
    private static final String URL_QUERY_ACESS_OBJECTS = "/rest/ies/systemaccesspoint/v1/instance/"; 
    /**
     * The {0} and {1} markers are filled with String.replace, using the system id and the
     * protocol.
     */
    private static final String URL_ACESS_OBJECTS_PARAMETERS = "/rest/ies/systemaccesspoint/v1/commparam?protocol={1}&systemId={0}";
    /**
     * Key that CommParamSevice.processCommParam reads, under which the element's product type is
     * stored.
     */
    private static final String PRODUCTNAME = "product_name";
    private static final int SC_OK = 200;
    private static final Logger LOGGER = LoggerFactory.getLogger(MSSProcessCommParam.class);
    
    /**
     * Shared by every buildCommInfo call across all instances.
     */
    private static final MSSProcessParam OBJ_MSS_PROCESS_PARAM = new MSSProcessParam();
    
    /**
     * Order matters: basic info creates the CommParam, each comm object is merged into it, then
     * SNMP entries are added using the manage IP set in the first step. Null comes back only when
     * the basic-info or relation lookup fails; an empty relation list still yields the basic
     * CommParam.
     */
    public CommParam getNeCommPara(String neUuid) {
        CommParam commParam = MSSInner.getNeBasicInfo(neUuid);
        if (null == commParam) {
            return null;
        }
        List<String> commIds = MSSInner.getNeCommUUids(neUuid);
        if (null == commIds) {
            return null;
        }
        for (String commId : commIds) {
            MSSInner.buildCommInfo(commId, commParam);
        }
        // An SNMP lookup ServiceException is logged and swallowed, so the result still carries the
        // basic and comm-object data; unchecked errors such as an unparsable port still propagate.
        try {
            MSSInner.buildSnmpParaInfo(commParam.getManageIp(), commParam);
        } catch (ServiceException e) {
        	LOGGER.error("error:{}", e.getMessage());
        }
        return commParam;
    }
    
    /**
     * Same flow as getNeCommPara without the SNMP step, using the controller endpoints; a
     * controller's type is stored as its product name.
     */
    public CommParam getCtrlCommPara(String ctrlUuid) {
        CommParam commParam = MSSInner.getCtrlBasicInfo(ctrlUuid);
        if (null == commParam) {
            return null;
        }
        List<String> commIds = MSSInner.getCtrlCommUUids(ctrlUuid);
        if (null == commIds) {
            return null;
        }
        for (String commId : commIds) {
            MSSInner.buildCommInfo(commId, commParam);
        }
        return commParam;
    }
    
    /**
     * Whenever this returns normally, it returns a CommParam that carries at least the given uuid,
     * even after failed queries, so callers cannot use null to detect failure here.
     */
    public CommParam getAcessObjCommPara(String acessObjUuid){
    	CommParam commParam = new CommParam();
        commParam.setUuid(acessObjUuid);
    	String commParamprotocol = null;
        try {
	    	String queryURL = MSSProcessCommParam.URL_QUERY_ACESS_OBJECTS + acessObjUuid;
		    RestfulParametes restfulParametes = new RestfulParametes();
		    RestfulResponse response = RestfulProxy.get(queryURL, restfulParametes);
		    // A non-200 reply, an unparsable body or a missing protocol entry all give null here,
		    // while basic fields may already have been copied onto commParam.
		    commParamprotocol = MSSInner.prcessScOk(commParam,response);
			if(null == commParamprotocol)
			{
				LOGGER.error("get commParamprotocol is null");
				return commParam;
			}
			Map<ProtocolType, Object> protocolMap = new HashMap<ProtocolType, Object>();
			// For example, id abc and protocol https give
			// ...commparam?protocol=https&systemId=abc.
			String paramURL = MSSProcessCommParam.URL_ACESS_OBJECTS_PARAMETERS.replace("{0}",acessObjUuid)
					.replace("{1}",commParamprotocol);
			// Reuses the empty parameter object from the first query, so all selection travels in
			// the URL.
			RestfulResponse rsps = RestfulProxy.get(paramURL, restfulParametes);
			if (MSSProcessCommParam.SC_OK == rsps.getStatus()) {
				try {
					// 调用映射类
					@SuppressWarnings("unchecked")
					Map<String, String> responseValue = ObjectMapperUtil.getMapper()
							.readValue(rsps.getResponseContent(), Map.class);
					// The data payload is serialized back to JSON and reparsed, so a generic map
					// becomes a typed CommParamModel.
					String resultJson = JsonUtil.toJson(responseValue.get("data"));
					
					CommParamModel commP = JsonUtil.fromJson(resultJson, CommParamModel.class);

					if (null != commP) {
						CommParameter protocolParam = new CommParameter();
						protocolParam.setCommParamId(commP.getId());
						protocolParam.setObjectId(commP.getSystemId());
						// paramInfo is itself a JSON string holding the user name, password and
						// port, and it is parsed separately from the outer model.
						AuthInfoModel authInfoM = JsonUtil.fromJson(commP.getParamInfo(), AuthInfoModel.class);
						AuthInfo authInfo = new AuthInfo();
						authInfo.setPassword(authInfoM.getPassword());
						// The transport is fixed to HTTPS, and the entry is filed under
						// ProtocolType.HTTPS whatever protocol the reply names.
						authInfo.setTransProtocol("HTTPS");
						authInfo.setUserName(authInfoM.getUserName());
						protocolParam.setCommParams(JsonUtil.toJson(authInfo));
						// The model keeps the port as text; a non-numeric value throws
						// NumberFormatException, which none of the surrounding catch blocks
						// handle.
						if (authInfoM.getPort() != null) {
							protocolParam.setPort(Integer.parseInt(authInfoM.getPort()));
						}
						protocolParam.setProtocol(commP.getProtocol());
						protocolParam.setHostName(commP.getHostName());
						protocolMap.put(ProtocolType.HTTPS, protocolParam);
						// Set only when the model parsed; a null model is logged, and commParam
						// keeps just its basic fields.
						commParam.setProtocolMap(protocolMap);
					} else {
						LOGGER.error("get commparam failed.");
					}
				} catch (JsonParseException e1) {
					LOGGER.error("communication parameter rsps parse json fail.", e1);
				} catch (JsonMappingException e2) {
					LOGGER.error("responseValue receive JsonMapping fail.", e2);
				} catch (IOException e3) {
					LOGGER.error("responseValue read value fail.", e3);
				}

			}

		} catch (ServiceException e) {
			LOGGER.error("RestfulResponse exception {}", acessObjUuid, e);

		}
    	
		return commParam;
    	
    }
    
    /**
     * Static helpers for each query step; they share no state beyond the class constants and
     * OBJ_MSS_PROCESS_PARAM.
     */
    private static final class MSSInner
    {
        /**
         * 根据管理IP查询SNMP参数并加入通讯参数
         * @param ip 管理IP
         * @param commParam 通讯参数
         * @throws ServiceException 查询失败
         */
        public static void buildSnmpParaInfo(String ip,
                CommParam commParam) throws ServiceException {
            // Records are matched by their showName equalling the manage IP; a null IP is put into
            // the filter as it is.
            Map<String, Object> filter = new HashMap<String, Object>();
            filter.put("showName", ip);
            PerfInvDatas invDate = PerfInvService.queryInventory("SNMP",
                    MSSProcessCommParam.PAGE_SIZE, 1, filter, null, null, null);
            Map<String, Map<String, Object>> data = invDate.getDatas();
            // Every matching record is applied in turn, so several records of one version add
            // several elements; whether a later one replaces an earlier one depends on
            // addProtElement.
            for (Map<String, Object> map : data.values()) {
                String snmpVersion = (String) map.get(MSSProcessCommParam.SNMP_VERSION);
                // The port is parsed before the version check, so even a record of another version
                // needs a numeric port string; a missing one throws NumberFormatException.
                int port = Integer.parseInt((String) map.get(MSSProcessCommParam.SNMP_PORT_NUM));
                // v2c
                if ("SNMP_VERSION_V2C".equals(snmpVersion)) {
                    String community = (String) map.get(MSSProcessCommParam.SNMP_COMMUNITY_RD);
                    V1And2cSnmpParam param = new V1And2cSnmpParam(ip, port, community, SnmpVersion.V2C);
                    commParam.addProtElement(ProtocolType.SNMPV2C, param);
                }
                // v3
                if ("SNMP_VERSION_V3".equals(snmpVersion)) {
                    String user = (String) map.get(MSSProcessCommParam.SNMP_USERNAME);
                    // valueOf needs the stored names to match the AuthType and PrivacyType
                    // constants exactly; an unknown or null name throws and ends the whole lookup.
                    AuthType authType = AuthType.valueOf((String) map.get(MSSProcessCommParam.SNMP_AUTH_PROTOCOL));
                    String authPswd = (String) map.get(MSSProcessCommParam.SNMP_AUTH_KEY);
                    PrivacyType privType = PrivacyType.valueOf((String) map.get(MSSProcessCommParam.SNMP_PRIV_PROTOCOL));
                    String privPswd = (String) map.get(MSSProcessCommParam.SNMP_PRIV_PRIVACY);
                    V3SnmpParam v3param = new V3SnmpParam(ip, port, user, authType, authPswd, privType, privPswd);
                    commParam.addProtElement(ProtocolType.SNMPV3, v3param);
                }
            }
        }
        
        /**
         * 获取网元基本信息
         * @param neUuid
         * @return
         *
         */
        public static CommParam getNeBasicInfo(String neUuid) {
            // Asks for four fields and re-keys the reply so that CommParamSevice.processCommParam
            // can map it; type is not requested, so an element's type stays unset.
            try {
                RestfulParametes restparametes = new RestfulParametes();
                // The fields value becomes productType,productVersion,manufacturer,ipAddr.
                restparametes.put(MSSProcessCommParam.ATTR_PARAM, 
                        StringUtils.join(new String[] {MSSProcessCommParam.PRODUCTTYPE,
                                MSSProcessCommParam.PRODUCTVERSION, MSSProcessCommParam.MANUFACTURER, MSSProcessCommParam.IPADDRESS }, ','));
                RestfulResponse rsp = RestfulProxy.get(MSSProcessCommParam.NEINFO_URL + neUuid, restparametes);
                if (rsp == null) {
                    LOGGER.error("ne {} getNeBasicInfo from inv but rsp is null", neUuid);
                    return null;
                }
                if (MSSProcessCommParam.STATUS_OK != rsp.getStatus()) {
                    LOGGER.error("ne {} getNeBasicInfo from inv but status is {}", neUuid, rsp.getStatus());
                    return null;
                }
                Map<String, String> meMap = JsonUtil.fromJson(rsp.getResponseContent(), Map.class);
                Map<String, Object> neInfoMap = new HashMap<String, Object>();
                // Upper-casing with Locale.ENGLISH keeps the key names independent of the default
                // locale; a missing reply key stores null, which processCommParam then skips.
                neInfoMap.put(MSSProcessCommParam.PRODUCTNAME, meMap.get(PRODUCTTYPE.toUpperCase(Locale.ENGLISH)));
                neInfoMap.put(MSSProcessCommParam.PRODUCTVERSION, meMap.get(PRODUCTVERSION.toUpperCase(Locale.ENGLISH)));
                neInfoMap.put(MSSProcessCommParam.MANUFACTURER, meMap.get(MANUFACTURER.toUpperCase(Locale.ENGLISH)));
                neInfoMap.put(MSSProcessCommParam.IPADDRESS, meMap.get(IPADDRESS.toUpperCase(Locale.ENGLISH)));
                
                // Wrapped in a one-element list because processCommParam reads only index 0.
                List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
                list.add(neInfoMap);
                return CommParamSevice.getInstance().processCommParam(neUuid, list);
            } catch (ServiceException e) {
                LOGGER.error("ne {} getNeBasicInfo from inv exception {}", neUuid, e);
                return null;
            }
        }
        
        /**
         * 获取网元通讯对象列表
         * @param neUuid
         * @return
         *
         */
        public static List<String> getNeCommUUids(String neUuid) {
            // Returns null on a transport or status failure or when the objects entry is absent,
            // but an empty list when objects is empty or no entry has an id; getNeCommPara treats
            // only null as failure.
            try {
                RestfulParametes restparametes = new RestfulParametes();
                restparametes.put(MSSProcessCommParam.DST_TYPE_PARAM, MSSProcessCommParam.COMMONPARA);
                restparametes.put(MSSProcessCommParam.SRC_UUIDS_PARAM, neUuid);
                RestfulResponse rsp = RestfulProxy.get(MSSProcessCommParam.NERELATION_URL, restparametes);
                if (rsp == null) {
                    LOGGER.error("ne {} getNeCommUUids from inv but rsp is null", neUuid);
                    return null;
                }
                if (MSSProcessCommParam.STATUS_OK != rsp.getStatus()) {
                    LOGGER.error("ne {} getNeCommUUids from inv but status is {}", neUuid, rsp.getStatus());
                    return null;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> invRsp = com.huawei.bsp.util.JsonUtil.parseJsonToJava(rsp.getResponseContent(), Map.class);
                if (null == invRsp.get("objects")) {
                    LOGGER.error("ne {} getNeCommUUids from inv but rsp is empty", neUuid);
                    return null;
                }
                // Relations that lack an id key are skipped rather than failing the whole list.
                List<Map<String, Object>> relList = (List<Map<String, Object>>)invRsp.get("objects");
                List<String> uuids = new ArrayList<String>(relList.size());
                for (Map<String, Object> relMap : relList) {
                    if (relMap.containsKey(MSSProcessCommParam.DST_UUID)) {
                        uuids.add(relMap.get(MSSProcessCommParam.DST_UUID).toString());
                    }
                }
                return uuids;
            } catch (ServiceException e) {
                LOGGER.error("ne {} getNeCommUUids from inv exception {}", neUuid, e);
                return null;
            }
        }
        
        /**
         * 获取通讯对象信息
         * @param commId
         * @param commParam
         *
         */
        public static void buildCommInfo(
                String commId, CommParam commParam) {
            // Errors are only logged; commParam is then left as this call found it, and the caller
            // moves on to the next id.
            try {
                RestfulParametes restparametes = new RestfulParametes();
                // fields=all asks for every attribute of the comm object.
                restparametes.put(MSSProcessCommParam.ATTR_PARAM, MSSProcessCommParam.ALL);
                RestfulResponse rsp = RestfulProxy.get(MSSProcessCommParam.COMM_URL + commId, restparametes);
                if (rsp == null) {
                    LOGGER.error("commId {} getCommInfo from inv but rsp is null", commId);
                    return ;
                }
                if (MSSProcessCommParam.STATUS_OK != rsp.getStatus()) {
                    LOGGER.error("commId {} getCommInfo from inv but status is {}", commId, rsp.getStatus());
                    return ;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> invRsp = com.huawei.bsp.util.JsonUtil.parseJsonToJava(rsp.getResponseContent(), Map.class);
                
                if (null == invRsp.get("object")) {
                    LOGGER.error("commId {} getCommInfo from inv but rsp is empty", commId);
                    return ;
                }
                // The object map and commParam go to the shared converter, so each id in turn
                // works on the same CommParam.
                OBJ_MSS_PROCESS_PARAM.transCommParam(commId, (Map<String, Object>)invRsp.get("object"), commParam);
            } catch (ServiceException e) {
                LOGGER.error("commId {} getCommInfo from inv exception {}", commId, e);
                return ;
            }
            
        }
        /**
         * 获取控制器基本信息
         * @param ctrlUuid
         * @return
         *
         */
        public static CommParam getCtrlBasicInfo(String ctrlUuid) {
            // Unlike the element path, this reads an InvResp envelope and fills the CommParam
            // directly: type becomes the product name and version the product version.
            try {
                RestfulParametes restparametes = new RestfulParametes();
                restparametes.put(MSSProcessCommParam.ATTR_PARAM, 
                        StringUtils.join(new String[] { TYPE_PARAM, VERSION, MANUFACTURER, IPADDRESS }, ','));
                // The filter names the same uuid that ends the URL path.
                String filterValue = StringUtils.join(new String[]{
                        "\"filterDsc\":\"uuid in (:uuid)\"", "\"filterData:\"{\"uuid\":[\"" + ctrlUuid + "\"]}"},',');
                restparametes.put("filter", filterValue);
                RestfulResponse rsp = RestfulProxy.get(OSINFO_URL + ctrlUuid, restparametes);
                if (rsp == null) {
                    LOGGER.error("controller {} getCtrlBasicInfo from inv but rsp is null", ctrlUuid);
                    return null;
                }
                if (MSSProcessCommParam.STATUS_OK !=  rsp.getStatus()) {
                    LOGGER.error("controller {} getCtrlBasicInfo from inv but status is {}", ctrlUuid, rsp.getStatus());
                    return null;
                }
                InvResp<List<Map<String, Object>>> invRsp = 
                        JsonUtil.fromJson(rsp.getResponseContent(), InvResp.class);
                // Null, missing or empty data all count as not found.
                if (null == invRsp || null == invRsp.getData() || invRsp.getData().isEmpty()) {
                    LOGGER.error("controller {} getCtrlBasicInfo from inv but rsp is empty", ctrlUuid);
                    return null;
                }
                // Only the first record is used, and each field is set only when its key is
                // present.
                Map<String, Object> ctrlInfoMap = invRsp.getData().get(0);
                CommParam commParam = new CommParam();
                commParam.setUuid(ctrlUuid);
                if (ctrlInfoMap.containsKey(TYPE_PARAM)) {
                    commParam.setProductName(ctrlInfoMap.get(TYPE_PARAM).toString());
                }
                
                if (ctrlInfoMap.containsKey(VERSION)) {
                    commParam.setProductVersion(ctrlInfoMap.get(VERSION).toString());
                }
                
                if (ctrlInfoMap.containsKey(MANUFACTURER)) {
                    commParam.setVendorName(ctrlInfoMap.get(MANUFACTURER).toString());
                }
                
                if (ctrlInfoMap.containsKey(IPADDRESS)) {
                    commParam.setManageIp(ctrlInfoMap.get(IPADDRESS).toString());
                }
                return commParam;
            } catch (ServiceException e) {
                LOGGER.error("controller {} getCtrlBasicInfo from inv exception {}", ctrlUuid, e);
                return null;
            }
        }
        
        /**
         * 获取控制器通讯对象列表
         * @param ctrlUuid
         * @return
         *
         */
        public static List<String> getCtrlCommUUids(String ctrlUuid) {
            // Differs from getNeCommUUids in two ways: ids come from the InvResp data list, and an
            // empty list yields null, so a controller with no comm objects gets no CommParam at
            // all.
            try {
                RestfulParametes restparametes = new RestfulParametes();
                restparametes.put(MSSProcessCommParam.DST_TYPE_PARAM, MSSProcessCommParam.COMMONPARA);
                restparametes.put(MSSProcessCommParam.SRC_UUIDS_PARAM, ctrlUuid);
                RestfulResponse rsp = RestfulProxy.get(OSRELATION_URL, restparametes);
                if (rsp == null) {
                    LOGGER.error("controller {} getCtrlCommUUids from inv but rsp is null", ctrlUuid);
                    return null;
                }
                if (MSSProcessCommParam.STATUS_OK != rsp.getStatus()) {
                    LOGGER.error("controller {} getCtrlCommUUids from inv but status is {}", ctrlUuid, rsp.getStatus());
                    return null;
                }
                InvResp<List<Map<String, Object>>> invRsp = 
                        JsonUtil.fromJson(rsp.getResponseContent(), InvResp.class);
                if (null == invRsp.getData() || invRsp.getData().isEmpty()) {
                    LOGGER.error("controller {} getCtrlCommUUids from inv but rsp is empty", ctrlUuid);
                    return null;
                }
                List<String> uuids = new ArrayList<String>(invRsp.getData().size());
                for (Map<String, Object> relMap : invRsp.getData()) {
                    if (relMap.containsKey(MSSProcessCommParam.DST_UUID)) {
                        uuids.add(relMap.get(MSSProcessCommParam.DST_UUID).toString());
                    }
                }
                return uuids;
            } catch (ServiceException e) {
                LOGGER.error("controller {} getNeCommUUids from inv exception {}", ctrlUuid, e);
                return null;
            }
        }
        
        /**
         * Returns the protocol named in a 200 reply after getCommParamprotocol copies the basic
         * fields onto commParam; any other status or a parse failure gives null and leaves
         * commParam untouched.
         */
        public static String  prcessScOk(CommParam commParam, RestfulResponse response) {
            String commParamprotocol = null;
            if (MSSProcessCommParam.STATUS_OK == response.getStatus()) {
                try {
                    // 调用映射类
                    @SuppressWarnings("unchecked")
                    Map<String, String> controllerMap = ObjectMapperUtil.getMapper().readValue(response.getResponseContent(),
                            Map.class);
                    // readValue returns null for a JSON null body, which is checked here.
                    if (null != controllerMap) {
                        commParamprotocol = CommParamSevice.getInstance().getCommParamprotocol(commParam, controllerMap);
                    }
                } catch (JsonParseException e1) {
                    LOGGER.error("connect object response prase json fail.", e1);
                } catch (JsonMappingException e2) {
                    LOGGER.error("controllerMap receive JsonMapping fail.", e2);
                } catch (IOException e3) {
                    LOGGER.error("response read fail.", e3);
                }
            }
            return commParamprotocol;
        }
    }
    
    
}
