/*
 * Writes one CSV file per generator instance: subclasses supply the column names and the data
 * rows, and this base class places the file in a per-session temporary directory, quotes every
 * cell and can prefix each row with a running row number. The file is written through an encoding
 * writer that sits on an optional SHA-256 digest stream, so getFileChecksum reflects the exact
 * bytes on disk. Localized text comes from a resource bundle bound to the current thread while
 * generateCsvFile runs; at other times it falls back to a static bundle.
 */
package com.ibm.license.mgmt.core.csv;

import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * class to generate the CSV code
 *         
 */
public abstract class AbstractCsvGenerator<E> {

	final static String COPYRIGHT = Copyright.COPYRIGHT;
	
	private static final String CLASSNAME = AbstractCsvGenerator.class.getName();
	
	private static final String DEFAULT_CSV_SEPARATOR_TEXT = ",";
	
	final static String DEFAULT_DIRECTORY_TO_STORE_FILE = ".";
	
	private static final String NEW_LINE_WIN = "\r\n";
	private static final String NEW_LINE_NONWIN = "\n";
	private static final String DEFAULT_ENCODING = "UTF-8";
	
	protected static final String PROPERTIES_BASE_NAME = "com.ibm.license.mgmt.core.csv.CsvGenerators";
	private static final String DEFAULT_FILE_NAME = "file.csv";
	private static final String GENERATOR_NAME = "abstract_generator";
	
	/**
	 * Shared by all instances, and each constructor replaces it with its own locale's bundle, so
	 * outside generateCsvFile getLocalizedString uses the locale of the most recently constructed
	 * generator.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(PROPERTIES_BASE_NAME, Locale.getDefault());
	
	//bundle of the generator currently writing its file on this thread
	private static final ThreadLocal<ResourceBundle> localBundle = new ThreadLocal<>();
	
	private String csvSeparatorText = DEFAULT_CSV_SEPARATOR_TEXT;
	private String newLineText = NEW_LINE_NONWIN;
	private OutputStreamWriter osw = null;
	private MessageDigest md = null;
	
	protected String generatorName = GENERATOR_NAME;
	protected Locale locale;
	protected String encoding = DEFAULT_ENCODING;
	protected String filename = DEFAULT_FILE_NAME;
	
	//flag to add or not first csv column with rows' sequence number 
	private boolean printRowNumber = true;
	//current row number - used only if printRowNumber has value true
	private Integer currentRowNumber = 1;
	
	/**
	 * Flag to check if files should be hashed
	 */
	private boolean signFiles = true;

	/**
	 * Identified session of the user.
	 */
	private Long sessionId = null;
	
	/**
	 * The separator must be exactly one character, otherwise "," is used; for example, a
	 * configured ";;" or a missing property both give ",". A NullPointerException thrown by the
	 * property lookup is treated the same as a missing value.
	 */
	protected AbstractCsvGenerator(Locale locale, String encoding, String generatorName, String fileName,
					boolean isWindows, Long sessionId) {
		this.sessionId = sessionId;
		LT.entry(CLASSNAME, "AbstractCsvGenerator(Locale,String,String)");
		this.locale = locale;
		this.generatorName = generatorName;
		this.filename = fileName;
		this.encoding = encoding == null ? DEFAULT_ENCODING : encoding;
		this.newLineText = (isWindows)? NEW_LINE_WIN : NEW_LINE_NONWIN;
		bundle = ResourceBundle.getBundle(PROPERTIES_BASE_NAME, locale);
		
		try {
			this.csvSeparatorText = SlmSystem.getInstance().getProperty("csvReportSeparator");
		} catch (NullPointerException e) {
			LT.warning("Missing system property: " + "csvReportSeparator" + " - it will be set to " + DEFAULT_CSV_SEPARATOR_TEXT);
		}
		if (csvSeparatorText == null || csvSeparatorText.length()!=1) {
			LT.warning("Missing or incorrect " + "csvReportSeparator" + " value=" + (csvSeparatorText==null?"null":csvSeparatorText) + "will be set to " + DEFAULT_CSV_SEPARATOR_TEXT);
			csvSeparatorText = DEFAULT_CSV_SEPARATOR_TEXT;
		}
		LT.exit(CLASSNAME, "AbstractCsvGenerator(Locale,String,String)");
	}
	
	/**
	 * method sets printRowNumber flag
	 * @param printRowNumber flag to add row number to csv rows
	 */
	public void setPrintRowNumber (boolean printRowNumber) {
		this.printRowNumber = printRowNumber;
	}
	
	/**
	 * Set if the reports files should be hashed before creation of zip file.
	 * @param signFiles 
	 */
	public void setSignFiles(boolean signFiles) {
		this.signFiles = signFiles;
	}
	
	// method to get data from database
	protected abstract E[] loadTableData() throws SlmException;

	// method to get columns names
	protected abstract String[] getColumnNames();
	
	/**
	 * 
	 * @return array of columns with first column as rows number 
	 */
	public Object[] getColumnNamesWithColumnNumber() {
		// The list is copied into a LinkedList so a column can be inserted at index 0;
		// Arrays.asList alone is fixed-size.
		List<String> columnNames = new LinkedList<>(Arrays.asList(getColumnNames()));
		if (printRowNumber) {
			columnNames.add(0, getLocalizedString("ColumnName.RowNo"));
		}
		return columnNames.toArray();
	}

	protected void printRow(String[] columns) throws IOException {
		// Data rows get the current number as their first cell, then the counter advances, so the
		// first data row reads "1".
		List<String> columnsList = new LinkedList<>(Arrays.asList(columns));
		if (printRowNumber) {
			columnsList.add(0, currentRowNumber.toString());
			currentRowNumber++;
		}
		// The argument is an Object[], so this calls the private overload, which writes the cells
		// as given without adding another row number.
		printRow(columnsList.toArray());
	}
	/**
	 * method to print String row to csv output stream
	 * @param objs
	 * @throws IOException
	 */
	private void printRow(Object[] objs) throws IOException {
		// The separator is written only between cells and the line ending after the last one; an
		// empty or null array writes nothing, not even a line break.
		if (osw != null) {
			if (objs != null && objs.length > 0) {
				osw.write(getCsvRepresentation(objs[0]));
				for (int i = 1; i < objs.length; i++) {
					osw.write(csvSeparatorText);
					osw.write(getCsvRepresentation(objs[i]));
				}
				osw.write(newLineText);
			}		
		} else {
			LT.error(CLASSNAME, "printRow", new NullPointerException("Output stream was not set for CSV: " + generatorName));
			throw new IOException();
		}
	}

	public String getCsvRepresentation(Object object) {
		String result = "";
		if (object != null && object.toString() != null) {
			// Every non-null value is wrapped in double quotes and inner quotes are doubled, for
			// example He said "hi" becomes "He said ""hi""". Null becomes an empty, unquoted cell.
			result = "\"" + object.toString().replaceAll("\"", "\"\"") + "\"";
		}
		return result;
	}
	
	/**
	 * method to generate csv content and write it to a file
	 * @return generated csv file
	 * @throws SlmException
	 */
	public File generateCsvFile() throws SlmException {
		LT.entry(CLASSNAME, "generateCsvFile");
		if (filename == null) {
			LT.error("generateCsvFile", new NullPointerException("Filename was not set for CSV: " + generatorName));
			throw new SlmException("CODDB3013E", new Object[] {});
		}	
		File contentFile = null;
		String filePathName = filename;
		String directoryToStoreFile = getDirectoryToStoreFile();
		// The final path is directory/sessionId/filename, for example ./42/file.csv when no temp
		// path is configured and sessionId is 42.
		filePathName = directoryToStoreFile + File.separatorChar + filePathName;
		contentFile = new File(filePathName).getAbsoluteFile();
		OutputStream stream = null;		
		try {
			stream = new FileOutputStream(contentFile);
			
			// The digest stream sits below the writer, so the hash covers the encoded bytes
			// exactly as they are written to the file.
			if (signFiles) {
				try {
					md = MessageDigest.getInstance("SHA-256");
					stream = new DigestOutputStream(stream, md);
				} catch (NoSuchAlgorithmException e) {
					throw new SlmException("SHA-256 message digest algorithm not found. Message digest unavailable.", e);
				}
			}
			osw = new OutputStreamWriter(stream, encoding);
		} catch (FileNotFoundException e) {
			LT.error(CLASSNAME, "generateCsvFile", e);
			contentFile.delete();
			throw new SlmException("CODIF1501E");
		} catch (UnsupportedEncodingException e) {
			LT.error("generateCsvFile", e);
			// If the encoding name is not supported, the file is still written, in the platform
			// default charset.
			osw = new OutputStreamWriter(stream);
		} catch (Exception e) {
			LT.error("Unexpected error occured during csv file generation");
			LT.error(CLASSNAME, "generateCsvFile", e);
			contentFile.delete();
			throw new SlmException("CODIF1501E");
		}
		// The previous thread bundle is saved and restored in finally, so a generator that runs
		// inside another's generateCsvFile on the same thread leaves the outer locale in place.
		ResourceBundle previousBundle = localBundle.get();
		localBundle.set(ResourceBundle.getBundle(PROPERTIES_BASE_NAME, locale));
		try {
			// The header must be written before the subclass rows. Flushing pushes buffered
			// characters through the digest before the writer is closed.
			printRow(getColumnNamesWithColumnNumber());
			loadAndPrintTableData();
			osw.flush();
		} catch (IOException e) {
			LT.error("generateCsvFile", e);
			throw new SlmException("CODIF1501E");
		} catch (SlmException e) {
			LT.error("generateCsvFile", e);
			throw e;
		} catch (Exception e) {
			LT.error("generateCsvFile", e);
			throw new SlmException("CODDB3013E");
		} finally {
			localBundle.set(previousBundle);
			try {
				if (osw != null) {
					// Closing the writer also closes the digest and file streams beneath it. Only
					// after this does getFileChecksum cover the whole file.
					osw.close();
				}				
			} catch (IOException e) {
				LT.error("generateCsvFile", e);				
			} 
		}
		LT.exit(CLASSNAME, "generateCsvFile");
		return contentFile;
	}
	
	public String getDirectoryToStoreFile() throws SlmException {
		String directoryToStoreFile = null;
		try {
			directoryToStoreFile = SlmSystem.getInstance().getProperty("tempPathForGeneratedFiles");
		} catch (NullPointerException e) {
			LT.warning("Missing system property: " + "tempPathForGeneratedFiles" + " - it will be set to " + DEFAULT_DIRECTORY_TO_STORE_FILE);
			directoryToStoreFile = DEFAULT_DIRECTORY_TO_STORE_FILE;
		}
		if (null == directoryToStoreFile || directoryToStoreFile.length() == 0) {
			directoryToStoreFile = DEFAULT_DIRECTORY_TO_STORE_FILE;
		}
		// sessionId is appended by string concatenation, so a null id yields a directory named
		// "null". For example, base /tmp and id 42 give /tmp/42. The directory is created if
		// missing, and the session removes it later.
		directoryToStoreFile = directoryToStoreFile + File.separatorChar + sessionId;
		
		//Prepare temporary folder for export to later remove it.
		File f = new File(directoryToStoreFile);
		if (!f.exists()) {
			try {
				Files.createDirectories(Paths.get(f.getPath()));
			} catch (IOException e) {
				LT.error("Cannot delete file: " + f.getAbsolutePath());
				throw new SlmException("CODIF1501E");
			}
		}
		return directoryToStoreFile;
		
	}
	
	public byte[] getFileChecksum() {
		// MessageDigest.digest() completes and resets the hash, so only the first call after
		// generateCsvFile returns the file's checksum. It returns null when signing was off or no
		// file was generated.
		return md == null ? null : md.digest();
	}
		
	//methods to load and print table data
	protected abstract void loadAndPrintTableData() throws SlmException, IOException; 
	
	protected String getBooleanText(boolean value) {
		return getLocalizedString(value ? "General.Yes" : "General.No");
	}

	public String getCsvSeparatorText() {
		return csvSeparatorText;
	}

	public String getNewLineText() {
		return newLineText;
	}

	public String getFilename() {
		return filename;
	}
	
	public String getGeneratorName() {
		return generatorName;
	}
	
	public static String getLocalizedString(String key) {
		return getLocalizedString(key, new Object[] {});
	}
	
	public static String getLocalizedString(String key, Object[] params) {
		// Matches numbered placeholders such as {0} or {12}.
		Pattern pattern = Pattern.compile("\\{\\p{Digit}+\\}");
		String text = "";
		try {
			ResourceBundle current = localBundle.get();
			// The thread-bound bundle wins when set. A missing key returns the key itself without
			// substituting placeholders.
			text = (current != null ? current : bundle).getString(key);
		} catch (MissingResourceException e) {
			LT.warning ("Translation not found for key: " + key);
			return key;
		}
		
		boolean cont = true;
		
		// replace placeholders like {0} one at a time with the matching parameter
		do {			
			cont = false;
			
			StringBuilder tmpString = new StringBuilder(text);
			
			Matcher matcher = pattern.matcher(text); 
			if (matcher.find()) {				
				int start = matcher.start();
				int end = matcher.end();
				String found = text.substring(start, end);
				int pos = tmpString.indexOf(found);
				int index = Integer.parseInt(found.substring(1, found.length() - 1));
				
				cont = true;
				
				String theParam = "NULL";
				if (params != null) {
					if (params.length > index) {
						if (params[index] != null) {
							theParam = params[index].toString();
						}
					}
				}
				// pos equals the match start, because indexOf finds the first occurrence and the
				// matcher found the earliest match; the replaced span is the placeholder's length.
				tmpString.replace(pos, pos + end - start, theParam);
			}
        	 
			if (cont) {
				text = tmpString.toString();
			}
		} while (cont); 
		return text;
	}
	
}
