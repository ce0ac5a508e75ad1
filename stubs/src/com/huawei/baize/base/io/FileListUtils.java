// Stand-in for the outside platform SDK: lists folder contents.
package com.huawei.baize.base.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FileListUtils {

    private FileListUtils() {
    }

    /** Direct children of dir. */
    public static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.collect(Collectors.toList());
        }
    }

    /** Regular files under dir (any depth) whose name ends with suffix (an exact file name matches too). */
    public static List<Path> listFilesRecursive(Path dir, String suffix) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile)
                    .filter(p -> suffix == null || p.getFileName().toString().endsWith(suffix))
                    .collect(Collectors.toList());
        }
    }
}
