package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.FileInputStream;

public class FileSystemUtils {
    protected static char SEPARATOR_CHAR = File.separatorChar;

    /**
     * Replaces all slashes from path to windows path separator char if platform is windows.
     * Returns unchanged path if platform is not windows.
     * 
     * @param path
     * @return path for windows systems with separator char replaced for windows system
     */
    public static String toSystemPath(String path) {
        // Any separator other than '/' is treated as Windows. Only forward slashes are rewritten.
        // path must not be null.
        if (SEPARATOR_CHAR != '/') {
            // check if we are not on Unix like systems.
            return path.replace('/', '\\');
        }
        return path;
    }

    /**
     * Deletes file of directory and all files in this directory if directory is passed as param.
     * 
     * @param f file to delete
     * @throws SlmException
     */
    public static void delete(File f) throws SlmException {
        // Children are deleted before the directory itself, because File.delete fails on a
        // directory that still has entries.
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                delete(c);
            }
        }
        // Stops at the first failure; entries already removed stay removed.
        if (!f.delete()) {
            LT.error("Cannot delete file: " + f.getAbsolutePath());
            throw new SlmException("CODIF1501E");
        }
    }

    public static byte[] readFile(File file) {
        if (file.exists()) {
            // Missing file gives null, while an existing empty file gives a zero-length array. On
            // a read exception the error is only logged and the buffer of len bytes is still
            // returned.
            int len = (int) file.length();
            byte[] result = new byte[len];
            try (FileInputStream stream = new FileInputStream(file)) {
                stream.read(result);
            } catch (Exception e) {
                String msg = "FileSystemUtils :: readFile - Exception was caught reading content of the file , "
                        + file.toString() + ".\n" + e.getLocalizedMessage();
                LT.warning(msg);
                LT.debug(msg, e);
            }
            return result;
        } else {
            return null;
        }
    }
}
