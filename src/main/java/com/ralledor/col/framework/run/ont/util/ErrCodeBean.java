/*
 * Integer result codes for collection and query outcomes; QUERY_OK (0) is what
 * CommQueryWithConfig.getErrInfo returns when no error matches.
 */
package com.ralledor.col.framework.run.ont.util;

public class ErrCodeBean {
	
	public static final int DEV_COMM_FAIL = 4000013;
	
	public static final int SSHKEY_VALID_FAILED = 5000112;
	
	public static final int COLLECT_DATA_FAIL = 4000012;
	
	public static final int QUERY_OK = 0;
	
	public static final int INVALID_INPUT_PARAM = 4000024;
	
	public static final int PRODUCT_NOT_SUPPORT = 4000010;
	
	public static final int COLTASK_PARTIAL_SUCCESS = 4000022;
}
