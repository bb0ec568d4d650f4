/*
 * File-system helpers that create, empty and delete files and directories, reporting failure as
 * IOException.
 */
package com.rentaria.utils.common;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    
    /**
     * Uses mkdir, so parent directories are not created. An existing directory counts as success;
     * only a path that is missing or not a directory after the attempt fails.
     */
    public static void createDir(File dir) throws IOException {
        if (!dir.mkdir()) {
            if (!dir.isDirectory()) {
                throw new IOException("Could not create directory " + dir.getAbsolutePath());
            }
        }
    }
    
    public static void forceCreateEmptyDir(File dir) throws IOException {
        if (dir.isDirectory()) {
            deleteDirContents(dir);
        } else {
            if (dir.exists())
                delete(dir);
            createDir(dir);
        }
    }
    
    public static void delete(File file) throws IOException {
        delete(file, false);
    }
    
    /**
     * Without recursion, a non-empty directory is left in place, and the exists check turns that
     * into an IOException.
     */
    public static void delete(File file, boolean recursively) throws IOException {
        if (recursively && file.isDirectory())
            deleteDirContents(file);
        file.delete();
        if (file.exists())
            throw new IOException("Failed to delete file: " + file);
    }
    
    private static void deleteDirContents(File dir) throws IOException {
        File[] files = dir.listFiles();
        for (File file : files) {
            delete(file, true);
        }
    }
    
}
