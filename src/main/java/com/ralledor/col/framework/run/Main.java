package com.ralledor.col.framework.run;

import com.ralledor.col.framework.run.ability.AbilityLoader;
import com.ralledor.col.framework.run.tsmac.impl.TSMacService;
import com.ralledor.col.framework.run.tsmac.intf.ITSMacService;
import com.ralledor.col.framework.run.tsmac.tasks.TSMacTaskExecutor;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the collection engine: loads the collect abilities and runs a scheduling round every
 * few seconds.
 */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    private static final long PERIOD_SECONDS = 5;

    private Main() {
    }

    public static void main(String[] args) {
        new AbilityLoader().start();
        ITSMacService service = new TSMacService(TSMacTaskExecutor::new);
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(() -> {
            try {
                service.handlePeriodicMsg();
            } catch (RuntimeException e) {
                // a failed round must not end the rounds that follow
                LOGGER.error("scheduling round failed", e);
            }
        }, 1, PERIOD_SECONDS, TimeUnit.SECONDS);
    }
}
