/*
 * Static helpers for local files and path strings: trimming to a parent directory, converting
 * separators, recursive deletion and whole-file reads, all based on the platform separator.
 */
package com.ibm.ilmt.common.util;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.FileInputStream;

/**
 * FileSystemUtils is to normalize commonly used operations on file
 * system.
 */
public class FileSystemUtils {

	protected static char SEPARATOR_CHAR = java.io.File.separatorChar;

	public static String toParentDirectory(String path) {
		// Scans back from the last character and skips a separator there, so "/a/b/" and "/a/b"
		// both give "/a/". A path with no earlier separator comes back unchanged.
		int length = path.length() - 1;
		for (int i = length; i >= 0; i--) {
			if (path.charAt(i) == SEPARATOR_CHAR && i != length) {
				return path.substring(0, i + 1);
			}
		}
		return path;
	}

	public static String toSystemPath(String path) {
		return SEPARATOR_CHAR == '/' ? path : path.replace('/', '\\');
	}

	public static void delete(File f) throws IBMSlmException {
		// Children go first, because a directory must be empty before its own delete can succeed.
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				delete(c);
			}
		}
		if (f.delete() == false) {
			LT.error("Cannot delete file: " + f.getAbsolutePath());
			throw new IBMSlmException("CODIF1501E");
		}
	}

	public static byte[] readFile(File file){
		if (file.exists()) {
			// The buffer is sized from the file length; if the read fails, a warning is logged and
			// the buffer is still returned.
			int length = (int) file.length();		
			byte[] result = new byte[length];	    
			try(FileInputStream stream = new FileInputStream(file)) {	    	    		    	    		
				stream.read(result);	    	    	
			} catch (Exception e) {
				String msg = "FileSystemUtils :: readFile - Exception was caught reading content of the file , " + 
							file.toString() + ".\n" +
						    e.getLocalizedMessage();	    	
		        LT.warning(msg);
		        LT.debug(msg, e);	    	    
			}    
			return result;
		}
		return null;
	}

}
