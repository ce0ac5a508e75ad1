/*
 * A single periodic entry point; TSMacService forwards each call to TSMacRunner.
 */
package com.ralledor.col.framework.run.tsmac.intf;

public interface ITSMacService {
	void handlePeriodicMsg();
}
