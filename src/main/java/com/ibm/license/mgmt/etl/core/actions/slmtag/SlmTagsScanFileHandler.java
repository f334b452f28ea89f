/*
 * Unpacks one SLM tag archive and hands each numbered entry to ProcessSlmTagsAction, together with
 * the tag path on the matching line of the archive's list.txt. handle uncompresses by extension,
 * releases the archive bytes, sorts the entry names and walks them in that order. Any entry it
 * cannot match or parse is counted as a bad file in SlmStatictics.
 */
package com.ibm.license.mgmt.etl.core.actions.slmtag;

import com.ibm.license.mgmt.etl.core.actions.download.CompressedScanFileUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SlmTagsScanFileHandler {
	
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String CLASSNAME = "SlmTagsScanFileHandler";
	private static final String END_OF_LINE_PATTERN = "\\r?\\n";
	private static final String SCAN_FILE_NAME_PATTERN = "([0-9]+)";
	
	/**
	 * Used with matches(), so only names made entirely of digits pass, such as "12" but not
	 * "12.txt".
	 */
	private Pattern scanFileNamePattern =  Pattern.compile(SCAN_FILE_NAME_PATTERN);
	
	public void handle(Map.Entry<String,byte[]> entry, String fileExt , ProcessSlmTagsAction action ) throws SlmException{
		final String METHOD = "handle";
		LT.enter(CLASSNAME, METHOD);
		final Map<String, byte[]> unzippedFiles = uncompressContentFiles(entry.getValue(),fileExt);
		// Drops the compressed bytes from the caller's map once they are unpacked, keeping only
		// the unpacked copy in memory.
		entry.setValue(null);
		final List<String> orderedScans = orderContentsByName(unzippedFiles);		
		
		List<String> slmTagPaths = new ArrayList <String>();
		byte listTxtBytes [] = null;
		
		// An archive without list.txt counts as a single bad file, and none of its entries are
		// parsed.
		if (unzippedFiles != null && (listTxtBytes = unzippedFiles.get("list.txt")) != null){
			
			// Splits on LF or CRLF, so list.txt written with either line ending gives the same
			// list of paths.
			slmTagPaths = Arrays.asList((new String(listTxtBytes, StandardCharsets.UTF_8)).split(END_OF_LINE_PATTERN));			
			
			for (String filename:orderedScans){
				
				if (isValidFileName(filename)){
					try{
						final ByteArrayInputStream stream = new ByteArrayInputStream(unzippedFiles.get(filename)); 
						// Entry N pairs with line N of list.txt at index N-1; for example, entry
						// "3" gets the third line. An entry of "0", or a number past the last
						// line, throws out of handle, and the caller then counts the whole archive
						// as bad.
						action.parseNextSlmFileContent(stream, slmTagPaths.get(Integer.parseInt(filename)-1), filename);
					} catch (SlmException e){
						SlmStatictics.increaseNumberOfBadFiles();
					}
				} else{
					LT.warning("Name : "+filename+" is not the valid file name for SLM tags processing");
					SlmStatictics.increaseNumberOfBadFiles();
				}
				
				// Removing each entry once handled lets its bytes be collected while the loop goes
				// on.
				unzippedFiles.remove(filename);
			}
			
			
		} else{
			LT.warning(CLASSNAME, METHOD, "Wrong file for computer id = " + action.getComputerId()
					+ " provided.");
			SlmStatictics.increaseNumberOfBadFiles();
		}

		LT.exit(CLASSNAME, METHOD);
	}
	
	/**
	 * Only "zip" and "tar.gz" are accepted; any other extension is logged and throws CODDB3666E.
	 */
	protected Map<String, byte[]> uncompressContentFiles(byte[] fileContent, String fileExt) throws SlmException {
		
		final String METHOD = "uncompressContentFiles";
		
		Map<String, byte[]> unzippedFiles = null;
		
		if (fileExt.equals("zip")) {
			unzippedFiles = CompressedScanFileUtils.uncompressZipFile(fileContent);
			
		} else if (fileExt.equals("tar.gz")) {
			
			unzippedFiles = CompressedScanFileUtils.uncompressTarGzFile(fileContent);			
		} else {
			
			LT.warning(CLASSNAME, METHOD, "File extension is not supported: " +
					fileExt);
				throw new SlmException("CODDB3666E");
			}
		
		return unzippedFiles;			
		}
	
	
	
	protected boolean isValidFileName(String filename){
		
		Matcher m = scanFileNamePattern.matcher(filename);
		
		if (m.matches() || filename.equals("list.txt")){
			return true;
		} 
		
		return false;
	}
	
	/**
	 * Sorts in string order, so "1", "10", "2" is the sequence for those names. list.txt is taken
	 * out so it is not parsed as tag content.
	 */
	protected List<String> orderContentsByName(Map<String, byte[]> unzippedFiles){
		
		List<String> orderedScans = new ArrayList<>(unzippedFiles.keySet());
		Collections.sort(orderedScans);
		orderedScans.remove("list.txt");
		
		return orderedScans;
	}

}
