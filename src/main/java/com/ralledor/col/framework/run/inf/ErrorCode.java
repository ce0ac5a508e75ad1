/*
 * Defines integer result codes for collection tasks. 0 means success; the 40000xx block covers
 * schema, parameter, model-support, inventory-file and task outcomes. NeTask returns these codes
 * and also writes them as strings into progress reports.
 */
package com.ralledor.col.framework.run.inf;

public class ErrorCode {
	public static final int SUCCESS = 0;

	public static final int MAPPING_CFG_ERROR = 4000008;// schema解析错误
	public static final int COMMPARAM_NOT_EXIST = 4000009;
	public static final int PRODUCT_NOT_SUPPORT = 4000010;
	public static final int INVMODEL_NOT_SUPPORT = 4000011;
	
	public static final int INV_DATAFILE_FAIL = 4000016;
	public static final int INV_RELATIONFILE_FAIL = 4000017;
	public static final int SAVE_INVDATA_FAIL = 4000018;
	public static final int SAVE_INVRELATION_FAIL = 4000019;
	public static final int EXECUTE_COLTASK_FAIL = 4000020;
	public static final int UPDATE_INVDATA_FAIL = 4000021;
	public static final int COLTASK_PARTIAL_SUCCESS = 4000022;
	public static final int COLTASK_FAILED=4000023;
	
	public static final int RECIEVE_KAFKA_FAIL = 4100006;
	
	/**
	 * This value, 4100003, is the same as ExternalErrCode.DATA_SAVE_BUFFER_FAIL.
	 */
	public static final int SAVE_KAFKA_FAIL = 4100003;

	public static final int SSHKEY_VALID_FAILED = 5000112;//密钥认证失败
}
