package com.ralledor.col.framework.run;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import stubs.platform.PlatformStandIn;

/**
 * Starts a fresh platform stand-in for each test class, on a free port, with the shipped etc and a
 * var folder of its own.
 */
public abstract class PlatformTestBase {

    @TempDir
    protected static Path var;

    protected static PlatformStandIn platform;

    @BeforeAll
    static void startPlatform() throws Exception {
        System.setProperty("col.var.path", var.toString());
        System.setProperty("col.etc.path", "etc");
        platform = PlatformStandIn.start(0, Paths.get("stubs/data"));
        System.setProperty("col.rest.url", platform.baseUrl());
    }

    @AfterAll
    static void stopPlatform() {
        platform.stop();
    }
}
