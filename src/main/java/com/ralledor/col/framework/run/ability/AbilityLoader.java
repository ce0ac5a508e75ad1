/*
 * Loads this module's collection abilities by parsing the full-collection config and then the
 * API-collection config, logging whether each became ready.
 */
package com.ralledor.col.framework.run.ability;

import com.ralledor.col.framework.modelsupt.ability.CollectAbility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description <p><strong>加载本模块具备的采集能力</strong></P> 
 */
public class AbilityLoader {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbilityLoader.class);

	public void start() {
		// Parsing runs on a new thread, so start returns at once and callers cannot assume either
		// ability is ready when it does.
		new Thread(new Runnable() {
			@Override
			public void run() {
				CollectAbility.FullCollectAbility.parseConfig();
				LOGGER.warn("CollectAbility.FullCollectAbility.isReady = {}", CollectAbility.FullCollectAbility.isReady());
				CollectAbility.ApiCollectAbility.parseConfig();
				LOGGER.warn("CollectAbility.ApiCollectAbility.isReady = {}", CollectAbility.ApiCollectAbility.isReady());
			}
		}).start();
	}

	public void stop() {
	}

}
