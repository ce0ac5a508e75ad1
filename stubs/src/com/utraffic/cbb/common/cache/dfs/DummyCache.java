// Stand-in for the outside platform SDK: file cache in <var>/dfs, one subfolder per key.
package com.utraffic.cbb.common.cache.dfs;

import com.utraffic.cbb.common.util.SysEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public final class DummyCache {

    private static final DummyCache INSTANCE = new DummyCache();

    private DummyCache() {
    }

    public static DummyCache getInstance() {
        return INSTANCE;
    }

    /** Copies a file (as <key>/<name>) or a folder's contents (into <key>/) into the cache; returns the key. */
    public String set(String path) throws IOException {
        File src = new File(path);
        if (!src.exists()) {
            throw new FileNotFoundException(path);
        }
        String key = UUID.randomUUID().toString();
        File dst = new File(SysEnvironment.getVarPath(), "dfs" + File.separator + key);
        if (src.isDirectory()) {
            FileUtils.copyDirectory(src, dst);
        } else {
            FileUtils.copyFileToDirectory(src, dst);
        }
        return key;
    }

    /** Copies the key's contents to a fresh folder <var>/dfs-out/<uuid> and returns its absolute path. */
    public String get(String key) throws IOException {
        File src = new File(SysEnvironment.getVarPath(), "dfs" + File.separator + key);
        if (key == null || key.isEmpty() || key.contains("..") || !src.isDirectory()) {
            throw new FileNotFoundException("no cache entry " + key);
        }
        File dst = new File(SysEnvironment.getVarPath(), "dfs-out" + File.separator + UUID.randomUUID());
        FileUtils.copyDirectory(src, dst);
        return dst.getAbsolutePath();
    }
}
