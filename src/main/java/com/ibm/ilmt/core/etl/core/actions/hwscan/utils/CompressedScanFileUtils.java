package com.ibm.ilmt.core.etl.core.actions.hwscan.utils;

import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.zip.ZipUtility;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is to contain common code for scan files (hwscan, swkbtscan)
 */
public class CompressedScanFileUtils {
	private static final String CLASSNAME = "CompressedScanFileUtils";
	/**
	 * The groups are: 1 agent id, 2 disconnected flag 0 or 1, 3 sha1, 4 name, 5 number, 6 type, 7
	 * extension. For example, "12::1::abc::hw_3_scan.zip" gives 12, 1, abc, hw, 3, scan and zip.
	 */
	private static final String FILENAME_PATTERN = "([0-9]+)::([0-1])::(.+)::(.+)_([0-9]+)_([a-zA-Z_]+)\\.(.+)";
	/**
	 * Tar entries whose name contains this text are PAX extended headers, not scan data. They are
	 * dropped.
	 */
	private static final String TAR_SPECIAL_EXTENTIONS_FILES_PREFIX = "PaxHeaders";
	/**
	 * The unescaped dots match any character. Only the first numeric group is used, as the order
	 * number.
	 */
	private static final String VMMAN_FILENAME_PATTERN = ".*vmman_scan_([0-9]+)_([0-9]+)_([0-9]+)_([0-9]+)_vmman.((tar.gz)|zip)";

	/**
	 * Method to uncompress a byte[] containing tar.gz data
	 *
	 * @param compressedFileContent byte[] containing tar.gz data
	 * @return Map<String, byte[]> a map keyed on filename which contains byte[] data representing all the files in the tar.gz
	 */
	public static Map<String, byte[]> uncompressTarGzFile(byte[] compressedFileContent){
		// Only IOException is caught, and it yields null. Any other error reaches the caller,
		// unlike in uncompressZipFile.
		final String METHOD = "uncompressTarGzFile";
		try{
			ZipUtility zipUtility = new ZipUtility();
			byte buffer[] = zipUtility.unGzip(compressedFileContent);			

			LT.debug(CLASSNAME + "::" + METHOD + " have unGzipped the bytes - size is  " + buffer.length);
			Map<String, byte[]> unzippedFiles = zipUtility.untar(buffer);

			// delete any unwanted files from unzippedFiles
			Set<String> filesToRemove = new HashSet<String>();
			// Names are collected first and removed afterwards, because removing during the keySet
			// iteration would throw ConcurrentModificationException.
			for(String fileName: unzippedFiles.keySet()){
				if(fileName.contains(TAR_SPECIAL_EXTENTIONS_FILES_PREFIX)){
					filesToRemove.add(fileName);
				}
			}

			// Removing through keySet removes the entries from the map itself.
			unzippedFiles.keySet().removeAll(filesToRemove);

			LT.debug(CLASSNAME + "::" + METHOD + " have untar'd - mapsize is " + unzippedFiles.size());
			return unzippedFiles;
		}catch(IOException e){
			String msg = CLASSNAME + "::" + METHOD + " caught exception. Exception: " + e.getLocalizedMessage(); 
			LT.warning(msg);
			return null;
		}
	}

	/**
	 * Method to uncompress a byte[] containing zip data
	 *
	 * @param fileContent byte[] containing zip data
	 * @return Map<String, byte[]> a map keyed on filename which contains byte[] data representing all the files in the zip
	 */
	public static Map<String, byte[]> uncompressZipFile(byte[] fileContent){
		final String METHOD = "uncompressZipFile";
		try{
			ZipUtility zipUtility = new ZipUtility();

			Map<String, byte[]> unzippedFiles = zipUtility.unzip(fileContent);
			LT.debug(CLASSNAME + "::" + METHOD + " have unzipped - mapsize is " + unzippedFiles.size());
			return unzippedFiles;
		}catch(IOException e){
			String msg = CLASSNAME + "::" + METHOD + " caught exception. Exception: " + e.getLocalizedMessage(); 
			LT.warning(msg);
		}catch (Throwable t) { // catch any unexpected error and avoid stopping the full process flow
			String msg = CLASSNAME + "::" + METHOD + " Some unexpected error occured. Exception: " + t.getLocalizedMessage(); 
			LT.error(msg);
		}
		// Null means the content could not be unzipped, for any reason.
		return null;
	}

	/**
	 * Obtains the agent id for file with specified name.
	 * 
	 * @param filename with format agentid::disconnected::sha1::name_number_type.extension
	 * @return -1 if the agentId cannot be parsed
	 * @return agent id
	 */
	public static long getAgentIdFromScanFilename(String filename){
		// The pattern is recompiled on every call.
		final Pattern datePatt = Pattern.compile(FILENAME_PATTERN);
		long result = -1L;

		Matcher m = datePatt.matcher(filename);
		// The pattern always has seven groups, so the group count check holds whenever the name
		// matches.
		if(m.matches() && m.groupCount()>=1){
			try{
				// Group 1 holds only digits, but a value too large for a long throws here, and -1
				// is kept.
				result = Long.parseLong(m.group(1));
			}catch(NumberFormatException e){
				LT.error(CLASSNAME, "getAgentIdFromScanFilename", m.group(1) + " cannot be parsed as long");
			}
		}

		return result;
	}

	/**
	 * Obtains the connected/disconnected flag for file with specified name. 
	 * True indicate that the agent was not connected at the time it performed 
	 * the scan. 
	 * 
	 * @param filename with format agentid::disconnected::sha1::name_number_type.extension
	 * @return true - agent was disconnected at the time of scan. 
	 * @return false otherwise
	 */
	public static boolean getIsDisconnectedFromScanFilename(String filename){
		final Pattern datePatt = Pattern.compile(FILENAME_PATTERN);

		Matcher m = datePatt.matcher(filename);
		// Only "1" means disconnected. A "0" or a name that does not match gives false.
		if(m.matches() && m.groupCount()>=2)
			return "1".equals(m.group(2)); 
		return false;
	}

	/**
	 * Obtains the sha1 value from the filename for file with specified name.
	 * 
	 * @param filename with format agentid::disconnected::sha1::name_number_type.extension
	 * @return sha1 value
	 */
	public static String getSha1FromScanFilename(String filename){
		final Pattern datePatt = Pattern.compile(FILENAME_PATTERN);

		Matcher m = datePatt.matcher(filename);
		if(m.matches() && m.groupCount()>=3){
			return m.group(3);
		}
		// Null when the name does not match the pattern.
		return null;
	}

	/**
	 * Obtains the extension from the file with given filename
	 * 
	 * @param filename the scan file name
	 * @return zip if the file has a .zip extension
	 * @return tar.gz if the file has a .tar.gz extension
	 * @return bz2 if the file has a .bz2 extension
	 * @return null otherwise
	 * 		
	 */
	public static String getExtensionFromScanFilename(String filename){

		// The check is case-insensitive and has no leading dot, so any name ending in "zip"
		// counts. A null filename throws NullPointerException.
		if(filename.toLowerCase().endsWith("zip")){
			return "zip";
		}
		if(filename.toLowerCase().endsWith("tar.gz")){
			return "tar.gz";
		}
		if(filename.toLowerCase().endsWith("bz2")){
			return "bz2";
		}

		return null;
	}

	/**
	 * Tests if the file is a valid scan file based on the filename. 
	 * 
	 * @param filename with format agentid::disconnected::sha1::name_number_type.extension
	 * @return true if the filename is a valid scan file
	 * @return false otherwise
	 */
	public static boolean isValidScanFilename(String filename){
		final Pattern datePatt = Pattern.compile(FILENAME_PATTERN);
		Matcher m = datePatt.matcher(filename);
		// The whole name must match, not just a prefix.
		return m.matches();
	}

	/**
	 * Return the vmman scan name with the order number, if there is one
	 * @param filename
	 * @return
	 */
	public static String getVMManScanNameWithOrderNumber(String filename){
		final Pattern datePatt = Pattern.compile(VMMAN_FILENAME_PATTERN);

		String result = null;
		Matcher m = datePatt.matcher(filename);
		// For example, "vmman_scan_5_1_2_3_vmman.zip" gives "vmman_scan_5".
		if(m.matches())
			result = "vmman_scan_" + m.group(1);

		return result;
	}
}
