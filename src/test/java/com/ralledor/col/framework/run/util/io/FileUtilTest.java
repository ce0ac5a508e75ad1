/*
 * Builds two folders of files aged by their modification times and checks what
 * FileUtil.deleteOverdueFile removes. The four-day-old files go, along with the folder that held
 * only an old file, while the folder that still holds a fresh file stays.
 */
package com.ralledor.col.framework.run.util.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

    @Test
    void deleteOverdueFileRemovesOnlyWhatIsPastItsAge(@TempDir Path dir) throws IOException {
        FileTime fourDaysAgo = FileTime.fromMillis(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4));
        Path kept = Files.createDirectories(dir.resolve("kept"));
        Files.writeString(kept.resolve("new.csv"), "x");
        Files.setLastModifiedTime(Files.writeString(kept.resolve("old.csv"), "x"), fourDaysAgo);
        Path gone = Files.createDirectories(dir.resolve("gone"));
        Files.setLastModifiedTime(Files.writeString(gone.resolve("old.csv"), "x"), fourDaysAgo);
        // Folder times are set last because writing a file into a folder updates the folder's
        // modification time, which would make both folders look new.
        Files.setLastModifiedTime(kept, fourDaysAgo);
        Files.setLastModifiedTime(gone, fourDaysAgo);

        FileUtil.deleteOverdueFile(dir.toFile());

        try (Stream<Path> left = Files.walk(dir)) {
            // The sorted walk lists only the root, the kept folder and its fresh file; old.csv in
            // kept and the whole gone folder are absent.
            assertEquals(List.of(dir, kept, kept.resolve("new.csv")), left.sorted().toList());
        }
    }
}
