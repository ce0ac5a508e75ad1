/*
 * Turns a resource's communication attributes, held in a map keyed by fixed strings such as
 * protocol, port_number and user_name, into a protocol parameter object and adds it to a
 * CommParam. transCommParam picks a builder from the protocol code: the SSH code "0" and the
 * NETCONF code "3" go to the SSH builder, "1" goes to Telnet, and any other value is logged and
 * ignored. Each builder copies only the keys that are present and gets the host from transHostIP,
 * which falls back to the CommParam's manage IP. It then applies the optional super-user settings
 * and adds the result under SSHV2 or TELNET.
 */
package com.ralledor.col.framework.run.util.mss;

import com.ralledor.col.cbb.protocol.restproxy.ssh.model.SSHParam;
import com.ralledor.col.cbb.protocol.restproxy.telnet.model.TelParam;
import com.ralledor.col.cbb.protocol.sshkey.RestSSHKey;
import com.ralledor.col.framework.interaction.inf.CommParam;
import com.ralledor.col.framework.modelsupt.inf.model.ProtocolType;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSSProcessParam {
    public static final int STATUS_OK = 200;
    
    /**
     * Key for the host address; transHostIP replaces an absent, null, empty or "null" value with
     * the CommParam's manage IP.
     */
    private static final String IPADDRESS = "ip_addr";
    
    //公共参数
    private static final String COMMONPARA_PROTOCOL = "protocol";
    
    private static final String COMMONPARA_PORT = "port_number";
    
    private static final String COMMONPARA_USER = "user_name";
    
    private static final String COMMONPARA_PD = "password";
    
    private static final String COMMONPARA_RD_COMMUNITY = "community_rd";
    
    private static final String COMMONPARA_SAFE_USER = "safe_user";
    
    private static final String COMMONPARA_CERTF_PROTCL = "certf_protcl";
    
    private static final String COMMONPARA_CERTF_PD = "certf_passwd";
    
    private static final String COMMONPARA_ENCRYPT_PROTCL = "encrypt_protcl";
    
    private static final String COMMONPARA_ENCRYPT_PD = "encrypt_passwd";
    
    /**
     * Protocol codes are compared as text against the toString() of the protocol value.
     */
    private static final String COMMONPARA_PROTOCOL_SSH="0";
    
    private static final String COMMONPARA_PROTOCOL_TELNET="1";
    
    private static final String COMMONPARA_PROTOCOL_SNMP="2";
    
    private static final String COMMONPARA_PROTOCOL_NETCONF="3";
    
    private static final String COMMONPARA_PROTOCOL_SNMP_V3="3";
    
    private static final String COMMONPARA_PROTOCOL_SNMP_V2CSTERN="2";
    
    private static final String COMMONPARA_PROTOCOL_SNMP_V2C="1";
    
    private static final String COMMONPARA_PROTOCOL_SNMP_V1="0";
    
    private static final String COMMONPARA_USERSSHKEY = "usersshkey";
    
    //超级用户参数
    private static final String COMMONPARA_ENABLE_SUPER ="enable_super";
    
    private static final String COMMONPARA_SUPER_LEVEL = "super_level";
    
    private static final String COMMONPARA_SUPER_PRIVACY = "super_password";
    
    private static final String COMMONPARA_SUPER_OPERATE = "super_operate";
    
    private static final Logger LOGGER = LoggerFactory.getLogger(MSSProcessParam.class);
    
    /**
     * 资源信息转化为数据框架通信参数
     */
    public void transCommParam(String commId, Map<String, Object> commInfoMap,CommParam commParam) {
    	// When there is no protocol key, commParam is left as it was and only an error is logged.
    	if(!commInfoMap.containsKey(MSSProcessParam.COMMONPARA_PROTOCOL)){
    		LOGGER.error("commId {} has no protocol",commId);
    		return;
    	}
    	
    	// toString() lets both a number and a string match, so an Integer 0 becomes "0" and
    	// selects SSH.
    	String protocol=commInfoMap.get(MSSProcessParam.COMMONPARA_PROTOCOL).toString();
    	if(protocol.equals(MSSProcessParam.COMMONPARA_PROTOCOL_SSH)||
    			protocol.equals(MSSProcessParam.COMMONPARA_PROTOCOL_NETCONF)){
    		transSSHParam(commInfoMap,commParam);
    	}else if(protocol.equals(MSSProcessParam.COMMONPARA_PROTOCOL_TELNET)){
    		transTelnetParam(commInfoMap,commParam);
    	}else{
    		LOGGER.error("commId {} 's protocol {} cannot trans to commParam",commId,protocol);
    	}
    }
    
    
    private void transSSHParam(Map<String, Object> commInfoMap,CommParam commParam){
    	// These defaults stay in place when a key is missing: port 0 and empty user, password and
    	// user key.
    	int port=0;
    	String hostIp="";
    	String username="";
    	String pass="";
    	String userSshKey ="";
    	if(commInfoMap.containsKey(MSSProcessParam.COMMONPARA_PORT)){
    		// Integer.parseInt throws NumberFormatException on non-numeric text, and nothing here
    		// catches it, so a bad port stops the conversion before anything is added.
    		port=Integer.parseInt(commInfoMap.get(MSSProcessParam.COMMONPARA_PORT).toString());
    	}
    	
		if(commInfoMap.containsKey(MSSProcessParam.COMMONPARA_USER)){
			username=commInfoMap.get(MSSProcessParam.COMMONPARA_USER).toString();
		}
		
		// The host must be resolved before the fingerprint lookup, which takes it along with the
		// username and port.
		hostIp=transHostIP(commInfoMap,commParam);
		
		if(commInfoMap.containsKey(MSSProcessParam.COMMONPARA_PD)){
			pass=commInfoMap.get(MSSProcessParam.COMMONPARA_PD).toString();
		}
		
		if(commInfoMap.containsKey(MSSProcessParam.COMMONPARA_USERSSHKEY)){
			userSshKey=commInfoMap.get(MSSProcessParam.COMMONPARA_USERSSHKEY).toString();
		}
		
		// 获取秘钥方法需确认
		String nesshkey = RestSSHKey.getSSHkeyFingerPrint(username, hostIp, port);
		// The fingerprint from RestSSHKey and the user's own key are both passed to the
		// constructor with the connection fields.
		SSHParam param = new SSHParam(hostIp, username, pass, port, nesshkey,userSshKey);
	
		// Super-user settings are set after the object is built but before it is added, so the
		// added parameter already includes them.
		transSSHSuperParam(commInfoMap,param);
		commParam.addProtElement(ProtocolType.SSHV2, param);
    }
    
    private void transTelnetParam(Map<String, Object> commInfoMap,CommParam commParam){
    	// Telnet uses setters, so any missing key leaves the TelParam's own default in place.
    	TelParam param=new TelParam();
    	if(commInfoMap.containsKey(MSSProcessParam.COMMONPARA_PORT)){
    		param.setPort(Integer.parseInt(commInfoMap.get(MSSProcessParam.COMMONPARA_PORT).toString()));
    	}
    	
    	if(commInfoMap.containsKey(MSSProcessParam.COMMONPARA_USER)){
    		param.setUserName(commInfoMap.get(MSSProcessParam.COMMONPARA_USER).toString());
    	}
    	
    	// Host resolution is shared with SSH, so both protocols fall back to the manage IP in the
    	// same way.
    	param.setHostIP(transHostIP(commInfoMap,commParam));
    	
    	if(commInfoMap.containsKey(MSSProcessParam.COMMONPARA_PD)){
    		param.setPaswd(commInfoMap.get(MSSProcessParam.COMMONPARA_PD).toString());
    	}
    	transSuperParam(commInfoMap,param);
		commParam.addProtElement(ProtocolType.TELNET, param);
    }
    

    /**
     * enable_super, super_level and super_operate are parsed as integers, and super_password is
     * copied as text; each is set only when its key exists, and a non-numeric value throws.
     */
    private void transSSHSuperParam(Map<String, Object> commInfoMap, SSHParam param) {
    	if(commInfoMap.containsKey(MSSProcessParam.COMMONPARA_ENABLE_SUPER)){
    		param.setEnableSuper(Integer.parseInt(commInfoMap.get(MSSProcessParam.COMMONPARA_ENABLE_SUPER).toString()));
    	}
    	if(commInfoMap.containsKey(MSSProcessParam.COMMONPARA_SUPER_LEVEL)){
    		param.setSuperLevel(Integer.parseInt(commInfoMap.get(MSSProcessParam.COMMONPARA_SUPER_LEVEL).toString()));
    	}
    	if(commInfoMap.containsKey(MSSProcessParam.COMMONPARA_SUPER_PRIVACY)){
    		param.setSuperPassword(commInfoMap.get(MSSProcessParam.COMMONPARA_SUPER_PRIVACY).toString());
    	}
    	if(commInfoMap.containsKey(MSSProcessParam.COMMONPARA_SUPER_OPERATE)){
    		param.setSuperOperate(Integer.parseInt(commInfoMap.get(MSSProcessParam.COMMONPARA_SUPER_OPERATE).toString()));
    	}
	}
    
    /**
     * Reads the same four super-user keys with the same parsing as the SSH version, but writes
     * them to a TelParam.
     */
    private void transSuperParam(Map<String, Object> commInfoMap,TelParam param){
    	if(commInfoMap.containsKey(MSSProcessParam.COMMONPARA_ENABLE_SUPER)){
    		param.setEnableSuper(Integer.parseInt(commInfoMap.get(MSSProcessParam.COMMONPARA_ENABLE_SUPER).toString()));
    	}
    	if(commInfoMap.containsKey(MSSProcessParam.COMMONPARA_SUPER_LEVEL)){
    		param.setSuperLevel(Integer.parseInt(commInfoMap.get(MSSProcessParam.COMMONPARA_SUPER_LEVEL).toString()));
    	}
    	if(commInfoMap.containsKey(MSSProcessParam.COMMONPARA_SUPER_PRIVACY)){
    		param.setSuperPassword(commInfoMap.get(MSSProcessParam.COMMONPARA_SUPER_PRIVACY).toString());
    	}
    	if(commInfoMap.containsKey(MSSProcessParam.COMMONPARA_SUPER_OPERATE)){
    		param.setSuperOperate(Integer.parseInt(commInfoMap.get(MSSProcessParam.COMMONPARA_SUPER_OPERATE).toString()));
    	}
	}
    
    /**
     * The ip_addr value is returned when it is present, non-null and neither empty nor the text
     * "null"; in every other case, including a missing key, the result is commParam.getManageIp().
     */
    private String transHostIP(Map<String, Object> commInfoMap,CommParam commParam){
    	String hostIP="";
    	if(commInfoMap.containsKey(MSSProcessParam.IPADDRESS) && null != commInfoMap.get(MSSProcessParam.IPADDRESS)){
			hostIP=commInfoMap.get(MSSProcessParam.IPADDRESS).toString();
			// The literal text "null" is treated like an empty value, so a null that was turned
			// into a string still falls back to the manage IP.
			if(hostIP.isEmpty() || StringUtils.equals(hostIP, "null")){
				hostIP=commParam.getManageIp();
			}
		}else{
			hostIP=commParam.getManageIp();
		}
    	
    	return hostIP;
    }

}
