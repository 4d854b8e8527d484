/*
 * Deletes regular files in one directory whose name matches a glob and whose modification time is
 * older than a given number of days, logging failures instead of throwing.
 */
package com.e2e.stingray.common.util;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File utilities.
 */
public class FileUtils {
    private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Deletes files older than the specified number of days. Matching files are
     * deleted from path (this does not follow links nor traverses subdirectories).
     * @param path the parent path
     * @param pattern the file pattern
     * @param numDays number of days
     */
    public static void deleteFiles(Path path, String pattern, int numDays) {
        // A path that is not a directory, including one that does not exist, is ignored.
        if (!Files.isDirectory(path)) return;
        // The glob is applied to the file name only, so "*.log" matches "a.log".
        final PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
        // With numDays 7, anything modified within the last seven days in the system time zone is
        // kept; with 0, anything older than now goes.
        final Instant deleteTime = ZonedDateTime.now().minusDays(numDays).toInstant();
        // Depth 1 also yields the directory itself, which the regular-file check below excludes.
        try (Stream<Path> files = Files.find(path, 1,
                (p, file) -> {
                    return file.lastModifiedTime().toInstant().isBefore(deleteTime);
                })) {
            files.forEach(
                    (f) -> {
                        try {
                            if (Files.isRegularFile(f) && matcher.matches(f.getFileName())) {
                                logger.debug("delete file: {}", f);
                                Files.delete(f);
                            }
                        } catch (IOException e) {
                            // A failed deletion is logged and the loop moves on to the next file.
                            logger.warn("Error trying to delete file {}", f, e);
                        }
                    }
                );
        } catch (IOException e) {
            logger.warn("Error trying to delete old files", e);
        }
    }
}
