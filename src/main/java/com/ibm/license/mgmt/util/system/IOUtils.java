/*
 * Creates directory paths and copies single files or whole directory trees on the local file
 * system. The static block picks the separator strings once from the platform. createDir uses them
 * to build a path one level at a time. copy walks a source tree, calling createDir for missing
 * destination directories and copyFile for each file, which replaces any existing target.
 */
package com.ibm.license.mgmt.util.system;

import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class IOUtils {

    public final static String CLASSNAME = IOUtils.class.getName();
    /**
     * On Windows the regex form must be a doubled backslash, since a lone backslash in a pattern
     * is an escape.
     */
    public static String separator = null;
    public static String regExpSeparator = null;
    
    static {
        
        if (File.separatorChar == '\\') {
            separator = "\\";
            regExpSeparator = "\\\\";
        }
        else {
            separator = "/";
            regExpSeparator = "/";
        }
     
    }
    
   
    public static void createDir(String dir)  throws IOException {

        String fullPath = "";
        String[] dirs = dir.split(regExpSeparator);
        for (String newDir : dirs) {
            // Each prefix keeps a trailing separator: "a/b/c" builds "a/", "a/b/", "a/b/c/", and
            // for "/x/y" the leading empty segment yields "/".
            fullPath += newDir + separator;
            File f = new File(fullPath);
            if (!f.exists()){
                if (!f.mkdir()) {
                    throw new IOException("Directory:" + f.getAbsolutePath() + " could not be created");
                }
            }
        }
    }

    public static void copy (File srcDir, File dstDir) throws IOException {
        // An existing destination directory is reused, and any files in it with matching names are
        // replaced.
        if (srcDir.isDirectory()) {
            if (!dstDir.exists()) {
                createDir(dstDir.getAbsolutePath());
            }
            String[] children = srcDir.list();
            for (int i = 0; i < children.length; i++) {
                copy(new File(srcDir, children[i]),
                        new File(dstDir, children[i]));
            }
        } else {
            copyFile(srcDir, dstDir);
        }
    }

    public static void copyFile (File srcFile, File destFile) throws IOException {
        
        // Opened before the try, so a missing source throws at once and the destination is
        // untouched.
        FileInputStream inFile = new FileInputStream(srcFile); 
        FileOutputStream outFile = null;
        IOException eRet = null;            //first IOException to be thrown
        
        try {
            if (destFile.exists()) {
                if (!destFile.delete()) {
                    // Caught by the catch below, then rethrown at the end after both streams are
                    // closed.
                    throw new IOException("File:" + destFile.getAbsolutePath() + " could not be deleted");
                }
            }
            if (!destFile.createNewFile()) {
                LT.error(CLASSNAME, "copyFile", "Could not create new file: " + destFile.getAbsolutePath());            }
            outFile = new FileOutputStream(destFile);
            FileChannel inChannel = inFile.getChannel();
            FileChannel outChannel = outFile.getChannel();
            long bytesWritten = 0;
            final long byteCount = inChannel.size();
            while (bytesWritten < byteCount) {
                // transferTo may move fewer bytes than asked, so the offset advances by its return
                // value: for 10 bytes, a first call moving 6 makes the next start at 6 asking for
                // 4.
                bytesWritten += inChannel.transferTo(bytesWritten, byteCount-bytesWritten, outChannel);
            }   
        } catch(IOException e) {
            //record - but do not throw yet.
            eRet = e;
        } finally {
            //make sure that all streams are closed.                
            try {
                inFile.close();
            } catch (IOException e) {
                //record e as eRet only if this is first exception
                if (eRet == null) eRet = e;
            }

            try {
                if (outFile != null) outFile.close();
            } catch (IOException e) {
                // A close failure is kept only if nothing failed earlier, so the first error is
                // the one thrown.
                if (eRet == null) eRet = e;
            }
        }           
        //if there is any exception, throw first one
        if (eRet != null) {
            throw  eRet;
        }
    }
}
