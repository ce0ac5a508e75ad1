// Stand-in for the outside platform SDK: file size of a file or a whole folder.
package com.huawei.baize.base.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public final class FileUtils {

    private FileUtils() {
    }

    /** Size of a file, or the summed size of all files under a folder. */
    public static long calcFileSize(Path path) throws IOException {
        if (!Files.isDirectory(path)) {
            return Files.size(path);
        }
        long total = 0;
        try (Stream<Path> s = Files.walk(path)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                total += Files.size(p);
            }
        }
        return total;
    }
}
