package com.ralledor.col.framework.run.collector;

/**
 * @Description <p><strong>采集引擎类型：全量/指控/API</strong></P> 
 */
public class CollectorType {
	/**
	 * <code>int</code> 全量采集
	 */
	public static final int FULL_COLLECTOR = 0;
	/**
	 * <code>int</code> 指控采集
	 */
	public static final int CNTLR_COLLECTOR = 1;
	/**
	 * <code>int</code> API采集
	 */
	public static final int API_COLLECTOR = 2;
}
