/*
 * Implements ITSMacService by passing the productor given at construction to the TSMacRunner
 * singleton on each periodic call.
 */
package com.ralledor.col.framework.run.tsmac.impl;

import com.ralledor.col.framework.run.tsmac.TSMacRunner;
import com.ralledor.col.framework.run.tsmac.intf.ITSMacService;
import com.ralledor.col.framework.run.tsmac.intf.ITaskContainerProductor;

public class TSMacService implements ITSMacService {
	ITaskContainerProductor productor;
	@Override
	public void handlePeriodicMsg() {
		TSMacRunner.getINSTANCE().handlePeriodicMsg(productor);
	}
	
	public TSMacService(ITaskContainerProductor productor){
		this.productor = productor;
	}
}
