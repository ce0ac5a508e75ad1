/*
 * Copies element descriptors from loosely typed maps into a CommParam. processCommParam reads the
 * first map of a list under the product_name, productVersion, manufacturer, ipAddr and type keys.
 * getCommParamprotocol reads productName, version, vendor and hostName and hands back the protocol
 * value. Both skip absent or null entries, so values already on the CommParam stay. A single
 * eagerly built instance is shared and holds no mutable state.
 */
package com.ralledor.col.framework.run.util.mss;

import com.ralledor.col.framework.interaction.inf.CommParam;

import java.util.List;
import java.util.Map;

/**
 * 通过与mss的对接，获取网元的通讯参数
 * 
 */
public final class CommParamSevice {
	private static final String PRODUCTNAME = "product_name";// 产品名称
    private static final String PRODUCTVERSION = "productVersion";//  产品版本
    private static final String MANUFACTURER = "manufacturer";//  厂家
    private static final String IPADDRESS = "ipAddr";//  IP地址
    private static final String TYPE_PARAM = "type";// 对象类型
    /**
     * Created eagerly at class load, so getInstance needs no locking and every caller gets the
     * same stateless object.
     */
    private static CommParamSevice paramSevice = new CommParamSevice();
    
    private CommParamSevice() { }
    
    public static CommParamSevice getInstance(){
        return paramSevice;
    }
    
    /**
     * 处理管理对象发送来的数据
     * @param commParam 待填充的通讯参数
     * @param controllerMap 管理对象返回的数据
     * @return 通讯协议
     *
     */
    public String getCommParamprotocol(CommParam commParam, Map<String, String> controllerMap) {
        // Each field is set only when present, so absent keys leave what the caller already put on
        // commParam; for example a map holding only hostName changes just the manage IP.
        Object productName = controllerMap.get("productName");
        if (null != productName) {
            commParam.setProductName(productName.toString());
        }
        Object version = controllerMap.get("version");
        if (null != version) {
            commParam.setProductVersion(version.toString());
        }
        Object vendor = controllerMap.get("vendor");
        if (null != vendor) {
            commParam.setVendorName(vendor.toString());
        }
        Object hostName = controllerMap.get("hostName");
        if (null != hostName) {
            commParam.setManageIp(hostName.toString());
        }
        // Null when the map has no protocol entry; prcessScOk passes that on and
        // getAcessObjCommPara treats it as a failed lookup.
        return controllerMap.get("protocol");
    }
    
    /**
     *转化成通讯参数接口
     * @param neUuid 网元唯一标识
     * @param invRsp 返回的数据
     * @return 通讯参数
     *
     */
    public CommParam processCommParam(String neUuid, List<Map<String, Object>> invRsp) {
        // Only the first map is read, and an empty list throws IndexOutOfBoundsException, so
        // callers wrap a single map in a list.
        Map<String, Object> neInfoMap = invRsp.get(0);
        CommParam commParam = new CommParam();
        commParam.setUuid(neUuid);
        if (neInfoMap.containsKey(CommParamSevice.PRODUCTNAME) &&
                null != neInfoMap.get(CommParamSevice.PRODUCTNAME)) {
            commParam.setProductName(neInfoMap.get(CommParamSevice.PRODUCTNAME).toString());
        }
        if (neInfoMap.containsKey(CommParamSevice.PRODUCTVERSION) &&
                null != neInfoMap.get(CommParamSevice.PRODUCTVERSION)) {
            commParam.setProductVersion(neInfoMap.get(CommParamSevice.PRODUCTVERSION).toString());
        }
        if (neInfoMap.containsKey(CommParamSevice.MANUFACTURER) &&
                null != neInfoMap.get(CommParamSevice.MANUFACTURER)) {
            commParam.setVendorName(neInfoMap.get(CommParamSevice.MANUFACTURER).toString());
        }
        if (neInfoMap.containsKey(CommParamSevice.IPADDRESS) &&
                null != neInfoMap.get(CommParamSevice.IPADDRESS)) {
            commParam.setManageIp(neInfoMap.get(CommParamSevice.IPADDRESS).toString());
        }
        if (neInfoMap.containsKey(CommParamSevice.TYPE_PARAM) &&
                null != neInfoMap.get(CommParamSevice.TYPE_PARAM)) {
            commParam.setType(neInfoMap.get(CommParamSevice.TYPE_PARAM).toString());
        }

        return commParam;
    }
}
