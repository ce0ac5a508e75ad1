/*
 * Drives TSMacService.handlePeriodicMsg rounds against the scheduler of the platform from
 * PlatformTestBase. The tests cover registration, task fetching, result reporting and the
 * running-task limit. Each test resets the shared registration or calls registeredAsFull, which
 * runs rounds until the collector is registered as full. SERVICE records the TSMacTaskMgrt it is
 * handed in runnerMgrt, so tests can wait on that manager's queues after a round.
 */
package com.ralledor.col.framework.run.tsmac;

import com.ralledor.col.framework.run.PlatformTestBase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralledor.col.framework.accschdr.entity.ColScope;
import com.ralledor.col.framework.accschdr.entity.Resource;
import com.ralledor.col.framework.modelsupt.ability.CollectAbility;
import com.ralledor.col.framework.run.collector.Collector;
import com.ralledor.col.framework.run.collector.CollectorType;
import com.ralledor.col.framework.run.tsmac.impl.TSMacService;
import com.ralledor.col.framework.run.tsmac.intf.ITaskContainerProductor;
import com.ralledor.col.framework.run.tsmac.tasks.TSMacTaskExecutor;
import com.ralledor.col.framework.run.tsmac.tasks.TSMacTaskMgrt;
import com.ralledor.framework.base.threadpool.TaskContainer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.platform.SchedulerService;

/**
 * Scheduling rounds against the platform stand-in. TSMacRunner and Collector.fullCollector are
 * process-wide, so every test first brings the collector into the registration it needs.
 */
class SchedulingRoundTest extends PlatformTestBase {
    private static final String ME = "ME";

    private static SchedulerService scheduler;

    /** the manager the runner hands to the productor */
    private static volatile TSMacTaskMgrt runnerMgrt;

    /**
     * The manager is stored before the executor is built, so once a task exists, runnerMgrt refers
     * to the queues that round used.
     */
    private static final TSMacService SERVICE = new TSMacService((m, t) -> {
        runnerMgrt = m;
        return new TSMacTaskExecutor(m, t);
    });

    @BeforeAll
    static void start() throws Exception {
        CollectAbility.FullCollectAbility.parseConfig();
        scheduler = platform.scheduler;
        // Starts unregistered, so the first round must register with this class's scheduler rather
        // than one from an earlier class.
        Collector.fullCollector.setRegisterOK(false);
    }

    @AfterAll
    static void stop() {
        // Leaves the shared collector unregistered for later test classes, which start their own
        // platform on another port.
        Collector.fullCollector.setRegisterOK(false);
    }

    @Test
    void unreachableSchedulerLeavesCollectorUnregisteredUntilALaterRound() throws Exception {
        Collector.fullCollector.setRegisterOK(false);
        // A port nothing is expected to listen on, so every registration attempt in these rounds
        // fails.
        System.setProperty("col.rest.url", "http://127.0.0.1:1");
        try {
            // ten rounds always include one registration attempt
            for (int i = 0; i < 10; i++) {
                SERVICE.handlePeriodicMsg();
                assertFalse(Collector.fullCollector.isCollectorRegOK());
            }
        } finally {
            // Restored in finally, so a failed assertion cannot leave later tests pointing at the
            // dead port.
            System.setProperty("col.rest.url", platform.baseUrl());
        }
        // Once the URL is back, a later round registers, which shows that the failed rounds left
        // nothing blocking registration.
        String colId = registeredAsFull();
        Map<String, Object> reg = scheduler.collectors().get(colId);
        // A full collector registers with type 0 and one scope made of the schema's vendor
        // resource and the models ME, Board and Port.
        assertEquals(0, reg.get("type"));
        assertEquals(List.of(Map.of("resources", List.of(Map.of("label", "ACME", "restype", "ACME-OLT")),
                "models", List.of(ME, "Board", "Port"))), reg.get("scopes"));
    }

    @Test
    void roundFetchesRunsAndReportsATaskThenFreesTheQueues() throws Exception {
        String colId = registeredAsFull();
        // Queues one task for an element id seeded nowhere. The round should fetch it, run it and
        // report one result.
        scheduler.queue(colId, Map.of("taskId", "t-unknown", "invObjects", List.of("ne-unknown"),
                "colModels", List.of(Map.of("modelName", ME, "allAttrs", 1))));
        SERVICE.handlePeriodicMsg();

        Map<String, Object> result = onlyResult("t-unknown");
        assertEquals("ne-unknown", result.get("objName"));
        assertEquals("4000023", result.get("result"));
        assertEquals(List.of(Map.of("objName", ME, "errCode", "4000009")), result.get("errInfos"));
        // The task runs apart from the round, so the test waits until the runner's manager has
        // dropped it from both queues, then expects a queued count of 0 at the scheduler.
        await(() -> runnerMgrt.getTsMacTasks().isEmpty() && runnerMgrt.getExecutingTasks().isEmpty());
        assertEquals(0, scheduler.collectors().get(colId).get("queued"));
    }

    @Test
    void controllerCollectorRegistersVendorAndProductsAndTakesSubtasks() throws Exception {
        Resource res = new Resource();
        res.setLabel("ACME");
        res.setRestype("ACME-OLT");
        ColScope scope = new ColScope();
        // The same resource is given twice, yet the expected scope has a single entry in
        // productList.
        scope.setResources(List.of(res, res));
        scope.setModels(List.of(ME));
        Collector.fullCollector.setRegisterOK(false);
        try {
            // Registers directly as a controller collector instead of through a round; the finally
            // block unregisters it so later tests register as full again.
            Collector.fullCollector.registCollector(CollectorType.CNTLR_COLLECTOR, List.of(scope));
            String colId = Collector.fullCollector.getColID();
            assertEquals(Map.of("vendor", "ACME", "productList", List.of("ACME-OLT")),
                    scheduler.collectors().get(colId).get("scope"));

            // Controller subtasks use subtaskId, southObjects and colParamter instead of taskId,
            // invObjects and colModels, and each requested model gets its own error entry.
            scheduler.queue(colId, Map.of("subtaskId", "st-1", "southObjects", List.of(Map.of("objectid", "ne-x")),
                    "colParamter", Map.of("models", List.of(ME, "Port"))));
            SERVICE.handlePeriodicMsg();
            Map<String, Object> result = onlyResult("st-1");
            assertEquals("ne-x", result.get("objName"));
            assertEquals(List.of(Map.of("objName", ME, "errCode", "4000009"),
                    Map.of("objName", "Port", "errCode", "4000009")), result.get("errInfos"));
        } finally {
            Collector.fullCollector.setRegisterOK(false);
        }
    }

    @Test
    void tasksBeyondMaxRunningTasksWaitForALaterRound() throws Exception {
        String colId = registeredAsFull();
        // Queues one unit more than the limit: u0 to u<max>, max + 1 units in all.
        int max = TSMacTaskMgrt.getMaxRunningTasksSupport();
        scheduler.queue(colId, Map.of("taskId", "t-many", "colModels", List.of(),
                "invObjects", IntStream.rangeClosed(0, max).mapToObj(i -> "u" + i).toList()));
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger runs = new AtomicInteger();
        Set<String> units = ConcurrentHashMap.newKeySet();
        // Each container counts its run and records its unit, blocks on release for up to 10
        // seconds, then removes its own queue entry. The entry key is the task id, an underscore
        // and the unit id.
        ITaskContainerProductor blocking = (m, t) -> new TaskContainer() {
            @Override
            public void doTask() {
                runs.incrementAndGet();
                units.add(t.getColUnitID());
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                m.removeTaskFromQueue("t-many_" + t.getColUnitID());
            }

            @Override
            public String getTaskName() {
                return t.getColUnitID();
            }
        };
        // A fresh manager rather than the runner's, so the queue sizes checked here belong to this
        // test alone.
        TSMacTaskMgrt mgrt = new TSMacTaskMgrt();

        mgrt.handleTasks(blocking);
        // With max containers blocked, every running slot is taken: max units executing, all max +
        // 1 still queued, and one of them not yet started.
        await(() -> runs.get() == max);
        assertEquals(max, mgrt.getExecutingTasks().size());
        assertEquals(max + 1, mgrt.getTsMacTasks().size());
        // Releasing lets the blocked units remove themselves, leaving only the unit that never
        // started.
        release.countDown();
        await(() -> mgrt.getTsMacTasks().size() == 1);

        // A second call starts the waiting unit. max + 1 runs over max + 1 distinct units shows
        // that no unit ran twice.
        mgrt.handleTasks(blocking);
        await(() -> mgrt.getTsMacTasks().isEmpty());
        assertEquals(max + 1, runs.get());
        assertEquals(max + 1, units.size());
    }

    /** Runs rounds until the collector is registered as a full collector with this stand-in. */
    private static String registeredAsFull() {
        // A collector left registered as a controller by another test is reset, so the rounds
        // below register it again as full.
        if (Collector.fullCollector.getColType() != CollectorType.FULL_COLLECTOR) {
            Collector.fullCollector.setRegisterOK(false);
        }
        // Runs at most ten rounds, the same count the unreachable-scheduler test relies on to
        // include one registration attempt.
        for (int i = 0; i < 10 && !Collector.fullCollector.isCollectorRegOK(); i++) {
            SERVICE.handlePeriodicMsg();
        }
        assertTrue(Collector.fullCollector.isCollectorRegOK());
        return Collector.fullCollector.getColID();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> onlyResult(String taskId) throws InterruptedException {
        // Waits for a first report, then requires exactly one report holding exactly one result
        // object.
        await(() -> !scheduler.progress(taskId).isEmpty());
        List<Object> reports = scheduler.progress(taskId);
        assertEquals(1, reports.size());
        Map<String, Object> progress = (Map<String, Object>) reports.get(0);
        assertEquals(taskId, progress.get("taskId"));
        List<Map<String, Object>> colResult = (List<Map<String, Object>>) progress.get("colResult");
        assertEquals(1, colResult.size());
        return colResult.get(0);
    }

    /**
     * Polls every 50 ms for up to 200 tries, about 10 seconds, then asserts once more, so a
     * timeout fails with the condition still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
