/*
 * Defines integer codes in the 41000xx range for failures reported outside the collector, with 0
 * for success. The values are not contiguous, and 4100006 is defined in ErrorCode instead.
 */
package com.ralledor.col.framework.run.inf;

public class ExternalErrCode {

    public static final int SUCCESS = 0;

    public static final int ACCESS_OBJECT_UNRECEIVE = 4100001;

    public static final int COMMPARAM_IS_ERROR = 4100002;

    public static final int DATA_SAVE_BUFFER_FAIL = 4100003;

    public static final int COL_VERSION_MISMATCHING = 4100004;

    /**
     * 资源不足
     */
    public static final int TOO_MANY_USERS = 4100005;

    public static final int DATA_SAVE_DATABASE_FAIL = 4100007;

    public static final int PREPARSE_FAILED = 4100013;
}
