package com.ibm.ilmt.common.util.parsers;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;

/**
 * A data file to be imported (such as product_bundles.csv of the catalog), checked before it
 * is parsed: it must be a readable file, and its version must be of the file format (protocol)
 * version that the importing code reads. The first number of a version is its protocol version
 * ("2.0.15" is of protocol 2).
 */
public class FileInfo {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = FileInfo.class.getName();

	private final String path;

	/**
	 * Private: a FileInfo exists only for a path that newInstance has checked.
	 */
	private FileInfo(String path) {
		this.path = path;
	}

	/**
	 * @param path path of the file
	 * @param version version of the file; null when not known (then it is not checked)
	 * @param protocolVersion the file format version that the caller reads
	 * @return the checked file
	 * @throws IBMSlmException CODIF1503E when the file cannot be read, CODIF1504E when the file
	 *             is of another protocol version
	 */
	public static FileInfo newInstance(String path, String version, int protocolVersion) throws IBMSlmException {
		final String METHOD = "newInstance";
		// A null path, a directory or an unreadable file all fail here, before the version is
		// looked at.
		if (path == null || !new File(path).isFile() || !new File(path).canRead()) {
			LT.error(CLASSNAME, METHOD, "File cannot be read: " + path);
			throw new IBMSlmException("CODIF1503E", new Object[] { path });
		}
		if (version != null) {
			// Limit 2 keeps only the part before the first dot: "2.0.15" gives "2", " 3.1 " gives
			// "3", and "7" gives "7".
			String major = version.trim().split("\\.", 2)[0];
			boolean supported;
			try {
				// A non-numeric major part such as "v2" counts as another protocol, not as an
				// error of its own.
				supported = Integer.parseInt(major) == protocolVersion;
			} catch (NumberFormatException e) {
				supported = false;
			}
			if (!supported) {
				LT.error(CLASSNAME, METHOD, "File " + path + " has version " + version + ", protocol version "
						+ protocolVersion + " is expected.");
				throw new IBMSlmException("CODIF1504E", new Object[] { path, version, protocolVersion });
			}
		}
		return new FileInfo(path);
	}

	public String getPath() {
		return path;
	}
}
