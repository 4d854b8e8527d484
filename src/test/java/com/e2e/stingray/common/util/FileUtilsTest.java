/*
 * Checks that FileUtils.deleteFiles(dir, "*.log", 5) removes only the files directly in dir that
 * match the glob and are past the age limit, which a ten-day-old file exceeds and a new file does
 * not.
 */
package com.e2e.stingray.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @Test
    void deletesOnlyOldMatchingFiles(@TempDir Path dir) throws Exception {
        final FileTime tenDaysAgo = FileTime.from(Instant.now().minus(Duration.ofDays(10)));
        final Path oldLog = Files.createFile(dir.resolve("old.log"));
        final Path newLog = Files.createFile(dir.resolve("new.log"));
        final Path oldText = Files.createFile(dir.resolve("old.txt"));
        // sub.log matches the glob and is old; it survives, and so does the old log inside it, so
        // directories are neither deleted nor searched.
        final Path subDir = Files.createDirectory(dir.resolve("sub.log"));
        final Path nested = Files.createFile(subDir.resolve("nested.log"));
        for (Path p : new Path[] {oldLog, oldText, nested, subDir}) {
            Files.setLastModifiedTime(p, tenDaysAgo);
        }

        FileUtils.deleteFiles(dir, "*.log", 5);

        assertFalse(Files.exists(oldLog));
        assertTrue(Files.exists(newLog));
        // old.txt is old but does not match the glob.
        assertTrue(Files.exists(oldText));
        assertTrue(Files.exists(nested));
    }
}
