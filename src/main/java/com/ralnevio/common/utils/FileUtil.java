/*
 * Reads a whole file into memory and deletes a directory tree, both through java.io.File.
 */
package com.ralnevio.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtil {
    /**
     * Returns the whole file, or null when it cannot be read.
     */
    public static byte[] readFile(String path) {
        File file = new File(path);
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from the length at open time; a missing file fails earlier, in
            // the FileInputStream constructor, and returns null.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int count = in.read(data, read, data.length - read);
                // If the file ends before the buffer fills, the loop stops and the tail stays
                // zero.
                if (count < 0) break;
                read += count;
            }
            return data;
        } catch (IOException e) {
            RegulaLog.e(e);
            return null;
        }
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static boolean deleteDirectory(String path) {
        File directory = new File(path);
        // listFiles is null when the path is not a directory, so a plain file falls through and is
        // deleted itself.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Recursion empties each subdirectory first, because File.delete only removes
                    // an empty directory; failures inside are ignored, and only the top delete
                    // decides the result.
                    deleteDirectory(file.getPath());
                } else {
                    file.delete();
                }
            }
        }
        return directory.delete();
    }
}
