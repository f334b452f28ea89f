package com.ibm.ilmt.core.etl.core.actions.vmman;

import com.ibm.ilmt.common.util.constants.ILMTCoreImportFileNames;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.CompressedScanFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides handling of scan file coming from the vm managers agent.
 * As the result, a set of files produced by vm mans agent is saved in the VM Managers scan file folder.
 */
public class VmManagersScanFileHandler {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASSNAME = "VmManagersScanFileHandler";

	/**
	 * Matches names ending in "vmman_scan_", digits, "_", exactly ten digits and ".xml". The ten
	 * digits are read as seconds by getDateFromFileName. Any prefix is allowed, including
	 * directory parts.
	 */
	private static final String SCAN_FILE_NAME_PATTERN = "(.*vmman_scan_)([0-9]+)_([0-9]{10})(\\.xml)";

	// Create a Pattern object
	private Pattern scanFileNamePattern = Pattern.compile(SCAN_FILE_NAME_PATTERN);

	/**
	 * Moves files from the source to the destination directory.
	 *
	 * @param srcVMScanPath Path to the source directory containing vmman files from the current scann.
	 * @param dstVMScanPath File path where files from scan will be placed
	 */
	public void handleLocal(final String srcVMScanPath, final String dstVMScanPath) throws IBMSlmException {
		final String METHOD = "handleLocal";
		LT.enter(CLASSNAME, METHOD);

		File LocalVMfolder = new File(srcVMScanPath);
		// srcVMScanPath must name an existing directory; otherwise listFiles() returns null.
		for (File vmScan : LocalVMfolder.listFiles()) {
			// dstVMScanPath is joined without a separator, so it must end with one.
			File destFile = new File(dstVMScanPath + vmScan.getName());

			// Files whose names do not match the pattern stay in the source folder.
			if (isValidFileName(vmScan.getName())) {
				try {
					// Without a replace option, an existing destination file makes the move fail.
					// Files moved before the failure stay moved.
					Files.move(vmScan.toPath(), destFile.toPath());
				} catch (IOException e) {
					LT.error(CLASSNAME, METHOD, "Exception while writing vm managers scan file");
					throw new IBMSlmException(e.getLocalizedMessage());
				}
			}
		}

		LT.exit(CLASSNAME, METHOD);
	}

	/**
	 * Uncompress content of the input zip or tar gz file and saves it in the VM
	 * Manager file folder.
	 * 
	 * @param fileContent
	 *            A binary data of the input compressed file.
	 * @param fileExt
	 *            Extension of the input file, "zip" or "tar.gz".
	 * @throws IBMSlmException
	 */
	public void handle(final byte[] fileContent, final String fileExt)
			throws IBMSlmException {
		final String METHOD = "handle";
		Map<String, byte[]> unzippedFiles = null;

		LT.enter(CLASSNAME, METHOD);

		// File decompression to the byte arrays
		try {
			// Throwable is caught, so even errors from decompression reach the caller as
			// IBMSlmException.
			unzippedFiles = uncompressContentFiles(fileContent, fileExt);
		} catch (Throwable e) {
			LT.error(CLASSNAME, METHOD, "Exception while uncompressing vm managers scan package");
			throw new IBMSlmException(e.getLocalizedMessage());
		}

		/* If the input file was decompressed */
		if (unzippedFiles != null) {

			try {

				/* Sort the files by timestamp if possible */
				List<String> orderedScans = orderContentsByDate(unzippedFiles);

				/* Save all the files to the VM managers scan files path */
				File scanFolder = new File(ILMTCoreImportFileNames.VM_MANAGERS_SCAN_FILES_PATH + File.separator);
				for (String filename : orderedScans) {
					if (isValidFileName(filename)) {
						File scanFile = new File(
								ILMTCoreImportFileNames.VM_MANAGERS_SCAN_FILES_PATH + File.separator + filename);
						// The name may hold path segments such as "../". Entries whose canonical
						// path falls outside the folder are skipped, not written.
						if (!isInsideFolder(scanFolder, scanFile)) {
							LT.warning(CLASSNAME, METHOD, "File is outside of the VM managers scan folder: " + filename);
							continue;
						}
						LT.debug(CLASSNAME + "::handle - file " + filename);
						// An existing file with the same name is overwritten.
						try (FileOutputStream fos = new FileOutputStream(scanFile)) {
							fos.write(unzippedFiles.get(filename));
							fos.flush();
						}
					}
				}
			} catch (FileNotFoundException e) {
				LT.error(CLASSNAME, METHOD, "Exception while writing vm managers scan file");
				throw new IBMSlmException(e.getLocalizedMessage());
			} catch (IOException e) {
				LT.error(CLASSNAME, METHOD, "Exception while writing vm managers scan file");
				throw new IBMSlmException(e.getLocalizedMessage());
			}
		}

		LT.exit(CLASSNAME, METHOD);
	}

	protected List<String> orderContentsByDate(Map<String, byte[]> unzippedFiles) {

		List<String> orderedScans = new ArrayList<String>(unzippedFiles.keySet());
		// Dated names sort ascending and come before undated ones. Undated names compare equal,
		// and the stable sort keeps them in map iteration order.
		Collections.sort(orderedScans, new Comparator<String>() {

			@Override
			public int compare(String scanFilename1, String scanFilename2) {
				Date scan1Date = getDateFromFileName(scanFilename1);
				Date scan2Date = getDateFromFileName(scanFilename2);

				/* If timestamp exist - compare it */
				if (scan1Date == null && scan2Date != null) {
					return 1;
				}
				if (scan1Date != null && scan2Date == null) {
					return -1;
				}
				if (scan1Date == null && scan2Date == null) {
					return 0;
				}
				return scan1Date.compareTo(scan2Date);
			}
		});

		return orderedScans;
	}

	protected Map<String, byte[]> uncompressContentFiles(byte[] fileContent, String fileExt)
			throws IBMSlmException {

		final String METHOD = "uncompressContentFiles";
		Map<String, byte[]> unzippedFiles = null;

		// Comparison is exact and case-sensitive: "ZIP" or "tgz" is rejected with CODDB3666E.
		if (fileExt.equals("zip")) {
			unzippedFiles = CompressedScanFileUtils.uncompressZipFile(fileContent);
		} else if (fileExt.equals("tar.gz")) {
			unzippedFiles = CompressedScanFileUtils.uncompressTarGzFile(fileContent);
		} else {
			LT.warning(CLASSNAME, METHOD, "File extension is not supported: " + fileExt);
			throw new IBMSlmException("CODDB3666E");
		}

		return unzippedFiles;
	}

	/**
	 * Extracts date from the part of the scan file name.
	 */
	protected Date getDateFromFileName(String fileNameToCheck) {

		Date result = null;

		Matcher m = scanFileNamePattern.matcher(fileNameToCheck);
		if (m.matches()) {
			if (m.groupCount() >= 3) {
				try {
					// Truncates to a whole minute, in milliseconds. Example: 1500000059 / 60 =
					// 25000000, × 60 × 1000 = 1500000000000.
					result = new Date((Long.parseLong((m.group(3))) / 60) * 60 * 1000);
				} catch (NumberFormatException e) {
					LT.error(
							CLASSNAME,
							"getScanDateFromFilename",
							"Error in parsing " + m.group(3) + " to Timestamp");
				}
			}
		}

		return result;

	}

	/**
	 * Validates file name of scan
	 */
	protected boolean isValidFileName(String filename) {
		Matcher m = scanFileNamePattern.matcher(filename);
		return m.matches();
	}

	private boolean isInsideFolder(File folder, File file) throws IOException {
		// Path.startsWith compares whole name elements, so "/a/bc" does not count as inside
		// "/a/b".
		return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
	}

}
