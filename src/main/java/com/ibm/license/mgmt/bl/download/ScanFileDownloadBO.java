/*
 * Returns the contents of scan files as bytes, keyed by computer id, disconnected flag, SHA1 and
 * path. For each record it skips oversized vmman scans and files whose SHA1 equals the last
 * imported scan of the same type for that computer. It then reads a local copy under the scan
 * archives directory if one exists; otherwise it downloads the encrypted file from a URL built on
 * a per-server base URL and decrypts it with AES/CBC using the record's key and IV. If that
 * download fails, it fetches the record again from the server and retries with the returned path
 * and SHA1. The base URL cache is static, so all instances share it.
 */
package com.ibm.license.mgmt.bl.download;

import com.ibm.license.mgmt.bl.system.LastImportedScanBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.ScanFileDAO;
import com.ibm.license.mgmt.dao.dbo.ScanFileDAO.ScanFileVo;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.util.FileSystemUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ScanFileDownloadBO {
	
	public static final String slmTagScanFilePrefix = "slmtagsearch_";

	public static final String sharedInfoFilePrefix = "shared_info";

	/**
	 * Group 3 gives the scan type; for example "comp_123_sw_scan.xml" yields group 1 "comp", group
	 * 2 "123", group 3 "sw_scan" and group 4 "xml", and any directories in a path fall into group
	 * 1.
	 */
	private static final String FILENAME_PATTERN = "(.+)_([0-9]+)_([a-zA-Z_]+)\\.(.+)";

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASSNAME = ScanFileDownloadBO.class.getName();

	/**
	 * This path is relative, so it resolves against the process working directory.
	 */
	private static final String SCAN_ARCHIVES_PATH = "tmp" + File.separator + "datasources" + File.separator;

	/**
	 * Keyed by "server:db" and never evicted here; if the DAO returns a null base URL, the null is
	 * stored and the lookup is repeated on the next call.
	 */
	private static Map<String, String> scanFileBaseUrlCache = new HashMap<String, String>();

	private String downloadFilePrefixFilter;

	/**
	 * Maps a computer id to scan type to the last imported scan; downloadFiles reads it only to
	 * skip files whose SHA1 was already imported.
	 */
	private Map<Long, Map<String, LastImportedScanBO>> lastImportedScans;

	public static List<ScanFileVo> getScanFiles(String downloadFilePrefixFilter, Set<String> downloadFileSuffixFilter,
			Date downloadIntervalFilter, Long computerIdFilter, Long datasourceIdFilter) throws SlmException {
		ScanFileDAO scanFileDAO = DAOFactory.getOrCreate(ScanFileDAO.class);
		return scanFileDAO.getScanFiles(downloadFilePrefixFilter, downloadFileSuffixFilter, downloadIntervalFilter,
				computerIdFilter, datasourceIdFilter);
	}

	public ScanFileDownloadBO(String downloadFilePrefixFilter,
			Map<Long, Map<String, LastImportedScanBO>> lastImportedScans) {
		this.downloadFilePrefixFilter = downloadFilePrefixFilter;
		this.lastImportedScans = lastImportedScans;
	}

	/**
	 * Failures on a single file are logged and that file is left out of the result; only a missing
	 * cipher algorithm or padding raises SlmException, and a non-numeric timeout or size property
	 * throws before any file is handled.
	 */
	public Map<String, byte[]> downloadFiles(List<ScanFileVo> vos) throws SlmException {
		String stringTimeout = SlmSystem.getInstance().getProperty("scanFilesDownloadImportTimeout");
		// The property is in seconds and defaults to 10; for example "30" becomes 30000 ms after
		// the next multiplication.
		Integer timeout = (stringTimeout == null) ? 10 : Integer.parseInt(stringTimeout);

		// timeout in ms
		timeout = timeout * 1000;
		
		String stringvmScansFileDownloadMaxSize = SlmSystem.getInstance().getProperty("vmScansFileDownloadSizeLimit");
		// The limit is in megabytes and defaults to 200, which gives 209,715,200 bytes; zero or a
		// negative value leaves the limit off.
		Integer vmScansFileDownloadSizeLimit = (stringvmScansFileDownloadMaxSize == null) ? 200 : Integer.parseInt(stringvmScansFileDownloadMaxSize);
		if (vmScansFileDownloadSizeLimit > 0) {
			// size limit to bytes
			vmScansFileDownloadSizeLimit = vmScansFileDownloadSizeLimit * 1024 * 1024;
		}

		final String METHOD = "downloadFiles";
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		ScanFileDAO scanFileDAO = DAOFactory.getOrCreate(ScanFileDAO.class);
		try {
			Cipher cipher;

			// One Cipher serves every file; decryptFileContent re-initialises it with each file's
			// key and IV.
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			// For AES this is 16 and sets the padded length expected from the server.
			int blockSize = cipher.getBlockSize();

			for (ScanFileVo vo : vos) {
				try {

					LT.debug("ScanFileDownloadBO::downloadFiles" + " - " + vo.getFilePath() + " : " + vo.getFileSize());

					// The size limit applies only to files whose name contains "vmman_scan_".
					if ((vmScansFileDownloadSizeLimit > 0) &&  vo.getFileName().contains("vmman_scan_") && vo.getFileSize() > vmScansFileDownloadSizeLimit) {
						LT.warning("Skipping file " + vo.getFileName() + " of size " + vo.getFileSize() + " because it is over limit of " + vmScansFileDownloadSizeLimit + ". You can increase that limit using 'vmScansFileDownloadSizeLimit' parameter on the 'Advanced Server Settings' panel.");

						continue;
					}

					// A null scan type, from a null path or a name that does not match, turns off
					// the duplicate check below.
					final String scanType = ((vo.getFilePath() == null) ? null : getScanTypeFromScanFilename(vo));

					if ((lastImportedScans != null) && (lastImportedScans.get(vo.getComputerId()) != null)
							&& (scanType != null) && (lastImportedScans.get(vo.getComputerId()).get(scanType) != null)
							&& (lastImportedScans.get(vo.getComputerId()).get(scanType).getSha1() != null)
							&& (lastImportedScans.get(vo.getComputerId()).get(scanType).getSha1().equals(vo.getSha1()))) {
						LT.debug("A file with SHA1: " + vo.getSha1() + " was already processed - skipping "
								+ vo.getFileName());
						continue;
					}

					// A local archive copy is stored in the result as read, without decryption.
					File f = findFile(vo.getDatasourceId(), vo.getFilePath());
					if (f != null && f.exists()) {
						// For example, computer 42, not disconnected, SHA1 "abc" and path "/x"
						// give the key "42::0::abc::/x".
						files.put(vo.getComputerId() + "::" + ((vo.isDisconnected()) ? "1" : "0") + "::" + vo.getSha1()
								+ "::" + vo.getFilePath(), FileSystemUtils.readFile(f));
						continue;
					}

					byte[] buffer = null;

					try {
						buffer = getEncryptedFileFromServer(getFileUrl(vo.getHost(), vo.getDatabase(), vo.getUser(),
								vo.getPass(), vo.getDbType(), vo.getPort(), vo.getFilePath(), vo.getSha1(), vo.isWindowsAuthenticated(), vo.getDatasourceId()), vo.getFileSize(),
								blockSize, timeout);

					} catch (Exception e) {

						LT.debug("ScanFileDownloadBO::downloadFiles" + " - " + "Handle download failure: " + e);

						try {
							// Asks the server for the current record at the same path; the server
							// may return a newer path, SHA1, key or IV.
							ScanFileVo voFromTem = scanFileDAO.getScanFileDirectlyFromTemServer(vo.getFilePath(),
									vo.getHost(), vo.getDatabase(), vo.getUser(), vo.getPass(), vo.getDbType(),
									vo.getPort(), vo.isWindowsAuthenticated());

							// The retry runs only when all four fields are present; otherwise
							// buffer stays null and the warning below skips the file.
							if (voFromTem.getFilePath() != null && voFromTem.getSha1() != null
									&& voFromTem.getEncryptKey() != null && voFromTem.getEncryptIV() != null) {
								try {
									buffer = getEncryptedFileFromServer(
											getFileUrl(vo.getHost(), vo.getDatabase(), vo.getUser(), vo.getPass(),
													vo.getDbType(), vo.getPort(), voFromTem.getFilePath(),
													voFromTem.getSha1(), vo.isWindowsAuthenticated(), vo.getDatasourceId()),
											voFromTem.getFileSize(), blockSize, timeout);

								} catch (Exception e2) {
									LT.warning("could not retrieve file " + vo.getFilePath() + " from IEM Server "
											+ getFileUrl(vo.getHost(), vo.getDatabase(), vo.getUser(), vo.getPass(),
													vo.getDbType(), vo.getPort(), vo.getFilePath(), vo.getSha1(), vo.isWindowsAuthenticated(), vo.getDatasourceId()));

									continue;
								}

								// Writes the refreshed values back into the caller's record, so
								// that decryption uses the new key and IV and the result key uses
								// the new SHA1 and path.
								vo.setFilePath(voFromTem.getFilePath());
								vo.setFileSize(voFromTem.getFileSize());
								vo.setSha1(voFromTem.getSha1());
								vo.setEncryptKey(voFromTem.getEncryptKey());
								vo.setEncryptIV(voFromTem.getEncryptIV());
							}
						} catch (Exception e3) {
							LT.warning("could not retrieve file " + vo.getFilePath() + " from IEM Server "
									+ getFileUrl(vo.getHost(), vo.getDatabase(), vo.getUser(), vo.getPass(),
											vo.getDbType(), vo.getPort(), vo.getFilePath(), vo.getSha1(), vo.isWindowsAuthenticated(), vo.getDatasourceId()));
							continue;

						}
					}

					if (buffer != null) {
						byte[] decryptedContent = decryptFileContent(buffer, cipher, vo.getEncryptKey(),
								vo.getEncryptIV());

						files.put(vo.getComputerId() + "::" + ((vo.isDisconnected()) ? "1" : "0") + "::" + vo.getSha1()
								+ "::" + vo.getFilePath(), decryptedContent);
					} else {
						LT.warning("could not retrieve file " + vo.getFilePath() + " from IEM Server "
								+ getFileUrl(vo.getHost(), vo.getDatabase(), vo.getUser(), vo.getPass(), vo.getDbType(),
										vo.getPort(), vo.getFilePath(), vo.getSha1(), vo.isWindowsAuthenticated(), vo.getDatasourceId()));
						continue;
					}
				} catch (Exception e) {
					final String msg = CLASSNAME + "::" + METHOD + "  - Exception was caught retrieving file, "
							+ vo.getFileName() + " with sha1: " + vo.getSha1() + ", from the IEM server.\n"
							+ e.getLocalizedMessage();
					LT.warning(msg);
					LT.debug(msg, e);

				}
			}
			return files;
		} catch (NoSuchAlgorithmException e) {
			LT.error(CLASSNAME, METHOD, e.getLocalizedMessage());
			throw new SlmException("CODDB3013E");
		} catch (NoSuchPaddingException e) {
			LT.error(CLASSNAME, METHOD, e.getLocalizedMessage());
			throw new SlmException("CODDB3013E");
		} catch (Throwable e) {

			LT.debug("ScanFileDownloadBO::downloadFiles" + " - " + "download failure: " + e);
			throw e;
		}

	}

	/**
	 * Reads exactly the padded length of the encrypted file and throws if the stream ends early;
	 * any bytes after that length are never read.
	 */
	public byte[] getEncryptedFileFromServer(String request, long fileSize, int blockSize, Integer timeout) throws Exception {
		final String METHOD = "getEncryptedFileFromServer";

		byte[] buffer = null;

		InputStream inEncrypted = null;

		try {
			URL encryptedFileURL = new URL(request);

			URLConnection connection = encryptedFileURL.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setAllowUserInteraction(false);
			connection.connect();
			inEncrypted = connection.getInputStream();

			int bytesRead = 0;
			// encrypted content is padded up to the next cipher block
			long padSize = blockSize - (fileSize % blockSize);
			buffer = new byte[(int) (fileSize + padSize)];

			// A read that returns 0 loops again, and only end of stream (-1) stops before the
			// buffer is full.
			while (bytesRead < buffer.length) {
				int bytesLeft = buffer.length - bytesRead;
				int got = inEncrypted.read(buffer, bytesRead, bytesLeft);
				if (got > 0) {
					bytesRead += got;
				}

				if (got == -1) {
					break;
				}

			}

			if (buffer.length != bytesRead) {

				LT.warning("Downloaded file size does not meet expected value from the request: " + request
						+ ". Expected:" + buffer.length + ", got:" + bytesRead + " fileSize:" + fileSize);
				// This plain Exception reaches the caller's catch and so triggers the
				// refresh-and-retry path.
				throw new Exception();
			}

			return buffer;
		} catch (MalformedURLException e) {

			final String msg = CLASSNAME + "::" + METHOD + " Invalid URL (" + request + ") : " + e.getMessage();
			LT.warning(msg);
			LT.debug(msg, e);
			throw e;

		} catch (IOException e) {
			final String msg = CLASSNAME + "::" + METHOD + " IO Exception occured for request (" + request + ") : "
					+ e.getMessage();
			LT.warning(msg);
			LT.debug(msg, e);
			throw e;
		} finally {

			// Errors on close are ignored so they cannot hide the result or the original
			// exception.
			try {
				if (inEncrypted != null) {
					inEncrypted.close();
				}

			} catch (IOException e) {
			}
		}
	}

	/**
	 * getOutputSize gives an upper bound; doFinal strips the padding, and the copy trims the array
	 * to the real count, so 112 encrypted bytes of a 100-byte file come back as 100 bytes.
	 */
	public byte[] decryptFileContent(byte[] buffer, Cipher cipher, byte[] encryptKey, byte[] encryptIV)
			throws Exception {

		byte[] decryptedContent = null;

		SecretKeySpec keySpc = new SecretKeySpec(encryptKey, "AES");

		IvParameterSpec ivSpec = new IvParameterSpec(encryptIV);

		cipher.init(Cipher.DECRYPT_MODE, keySpc, ivSpec);

		int outputSize = cipher.getOutputSize(buffer.length);

		decryptedContent = new byte[outputSize];
		int countDecrypted = cipher.update(buffer, 0, buffer.length, decryptedContent, 0);

		countDecrypted += cipher.doFinal(decryptedContent, countDecrypted);

		return Arrays.copyOf(decryptedContent, countDecrypted);
	}

	/**
	 * Only server and database form the cache key, so the first lookup's user, port and datasource
	 * decide the base URL for every later call with that pair.
	 */
	public String getFileUrl(String temServer, String temDb, String user, String pass, String dbType, int port,
			String filePath, String sha1, boolean windowsAuthenticated, long datasourceId) throws SlmException {
		final String METHOD = "getFileUrl";
		LT.debug("Enter " + CLASSNAME + "::" + METHOD);

		String key = temServer + ":" + temDb;

		String value = null;

		if (scanFileBaseUrlCache.get(key) == null) {
			ScanFileDAO scanFileDAO = DAOFactory.getOrCreate(ScanFileDAO.class);

			value = scanFileDAO.getScanFileBaseUrl(temServer, temDb, user, pass, dbType, port, windowsAuthenticated, datasourceId);

			scanFileBaseUrlCache.put(key, value);
		} else {
			value = scanFileBaseUrlCache.get(key);
		}
		LT.debug("Exit " + CLASSNAME + "::" + METHOD);
		// The path and SHA1 are appended without URL encoding.
		return value + "/UploadReplication?BaseDirectory=1&Name=" + filePath + "&offset=0&sha1=" + sha1;
	}

	public File findFile(long datasourceId, String filePath) {
		// Both separator styles are normalised to the platform separator before building the local
		// path.
		String tmp = filePath.replace("\\", File.separator).replace("/", File.separator);

		String baseDir = getScanArchivesPath() + datasourceId + File.separator + "UploadManager";
		// No separator is added after "sha1", so the path must begin with one; on Unix, datasource
		// 5 and "/ab/cd" give tmp/datasources/5/UploadManager/sha1/ab/cd.
		String path = baseDir + File.separator + "sha1"
				+ tmp;
		File file = new File(path);
		try {
			// Comparing canonical paths rejects any path that leaves the base directory, for
			// example through "..".
			String basePath = new File(baseDir).getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(basePath)) {
				LT.warning("Scan file path " + filePath + " is outside of the scan archives directory");
				return null;
			}
		} catch (IOException e) {
			LT.debug("Could not resolve scan file path " + filePath, e);
			return null;
		}
		return file;
	}

	/**
	 * Requires a non-null prefix filter; the result is used as the second key of
	 * lastImportedScans.
	 */
	public String getScanTypeFromScanFilename(ScanFileVo vo) {
		String result = null;

		// In shared-info mode every file gets the same type, so only a SHA1 equal to the last
		// import of that type is skipped.
		if (downloadFilePrefixFilter.equals(sharedInfoFilePrefix)) {
			return sharedInfoFilePrefix;
		}

		if (downloadFilePrefixFilter.equals("vmman_scan_")) {
			Pattern datePatt = Pattern.compile(
					"vmman_scan_" + "([0-9]+)_([0-9]+)_([0-9]+)_([0-9]+)_vmman.((tar.gz)|zip)");
			Matcher m = datePatt.matcher(vo.getFileName());

			if (m.matches()) {
				// The first number becomes part of the type; for example
				// "vmman_scan_3_20_1_2_vmman.zip" gives "vmman_scan_3".
				result = "vmman_scan_" + m.group(1);

			}
		} else {
			Pattern datePatt = Pattern.compile(FILENAME_PATTERN);
			// Unlike the vmman case, this matches the full file path rather than the file name.
			Matcher m = datePatt.matcher(vo.getFilePath());

			if (m.matches()) {
				if (m.groupCount() >= 4) {
					result = m.group(3);
				}
			}
		}
		return result;
	}

	public static String getScanArchivesPath() {
		return SCAN_ARCHIVES_PATH;
	}

}
