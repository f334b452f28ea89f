/*
 * Builds an audit snapshot archive: it runs a fixed sequence of CSV and text generators into one
 * temporary directory keyed by a random session id, then gathers each file's column names and
 * SHA-256 checksum. It writes a checksums file, signs it, and adds a public key and a readme.
 * Every generated file is zipped into a byte array, the files are deleted, and the session
 * directory is always removed afterwards. The order matters: the ILMT core snapshot consumes
 * results from the first two generators, and the data-condition generator consumes the column
 * names collected from the others.
 */
package com.ibm.license.mgmt.core.csv;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.ILMTCoreAuditSnapshot;
import com.ibm.license.mgmt.beans.csv.CustomFieldBean;
import com.ibm.license.mgmt.core.actions.rest.AuthenticationAction;
import com.ibm.license.mgmt.core.csv.audit.AbstractAuditReportCsvGenerator;
import com.ibm.license.mgmt.core.csv.audit.AllMetricsOverallCSVGenerator;
import com.ibm.license.mgmt.core.csv.audit.AllProductsCsvGenerator;
import com.ibm.license.mgmt.core.csv.audit.AuditCommentGenerator;
import com.ibm.license.mgmt.core.csv.audit.AuditTrailsCsvGenerator;
import com.ibm.license.mgmt.core.csv.audit.CreateChecksumSignatureFile;
import com.ibm.license.mgmt.core.csv.audit.CreateCsvsChecksumsFile;
import com.ibm.license.mgmt.core.csv.audit.DataConditionCsvGenerator;
import com.ibm.license.mgmt.core.csv.audit.GeneratePublicKeyFile;
import com.ibm.license.mgmt.core.csv.audit.ReadmeFileGenerator;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.util.FileSystemUtils;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.ReportFilter;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.zip.ZipUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Service class for audit report csv files generation
 */
public class CsvAuditReportService {
	
	/**
	 * Copyright message.
	 */
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	private static final String CLASS_NAME = CsvAuditReportService.class.getName();
	private static final String FILES_CHECKSUMS_FILE_NAME = "checksums.txt";
	private static final String FILES_SIGNATURE_FILE_NAME = "signature.rsa";
	private static final String FILES_README_FILE_NAME = "readme.txt";
	private static final String FILES_COMMENT_FILE_NAME = "audit_comment.txt";
	private static final String FILES_ATTACHMENT_FILE_PREFIX = "audit_attachment.";
		
	/**
	 * Method generates CSV files and return them in form of zipped byte array 
	 * @param computerGroupId
	 * @param startDate
	 * @param endDate
	 * @param reportFilter
	 * @param customFields
	 * @param locale
	 * @param encoding
	 * @param isWindows
	 * @param timeZone
	 * @param auditComment
	 * @param attachment
	 * @param attachementFileName
	 * @param authInfo
	 * @param includeImportStatus
	 * @return zipped csv files
	 * @throws SlmException
	 */
	public static byte[] exportToCSV(long computerGroupId, Date startDate, Date endDate, 
			ReportFilter reportFilter, Map<String, CustomFieldBean> customFields, Locale locale, 
			String encoding, boolean isWindows, TimeZone timeZone,
			String auditComment,
			byte[] attachment,
			String attachementFileName,
			AuthenticationAction.AuthenticationInfo authInfo,
			boolean includeImportStatus) throws SlmException {
		LT.entry(CLASS_NAME, "exportToCSV");
		
		// The id lies in [1, Long.MAX_VALUE), so it is never zero or negative. All generators in
		// this export receive it, so they share one directory that the finally block deletes as a
		// whole.
		Long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
		byte[] result = null;
		AuditCommentGenerator commentGen = null;
		
		try {

			Set<MetricType> metricTypes = new HashSet<MetricType>();
			List<File> csvFiles = new ArrayList<File>();
			
			// columns names list
			Map<String, Object[]> csvsColumnNames = new HashMap<String, Object[]>();
			// files checksums list
			Map<String, byte[]> allFilesChecksums = new HashMap<String, byte[]>();
			
			// Must run before any generator or signing step, so the FIPS provider is registered
			// first.
			setUpSecurityProvider();
			Long time1;
			Long time2;
			
			// Generate Audit report files
			
			//all metrics overall
			time1 = System.currentTimeMillis();
			AllMetricsOverallCSVGenerator allMetricsGen = null;
			allMetricsGen = new AllMetricsOverallCSVGenerator(locale, encoding, isWindows, computerGroupId, startDate, endDate, reportFilter, timeZone, sessionId);
			csvFiles.add(allMetricsGen.generateCsvFile());
			time2 = System.currentTimeMillis();
			// Elapsed time is truncated to whole seconds by integer division, for example 1999 ms
			// logs as 1.
			LT.info("Audit Snapshot: The AllMetricsOverallCSVGenerator execution took " + ((time2 - time1) / 1000) + " seconds.");
			
			//all other products
			time1 = System.currentTimeMillis();
			AllProductsCsvGenerator otherGen = null;
			otherGen = new AllProductsCsvGenerator(locale, encoding, isWindows,
					computerGroupId, startDate, endDate, 
					reportFilter, timeZone, sessionId);
			csvFiles.add(otherGen.generateCsvFile());
			time2 = System.currentTimeMillis();
			LT.info("Audit Snapshot: The AllProductsCsvGenerator execution took " + ((time2 - time1) / 1000) + " seconds.");
			
			//ILMT Core signature
			time1 = System.currentTimeMillis();
			// Must follow both earlier generators, because it takes their bundle maps, bundle
			// types and product ids as inputs.
			ILMTCoreAuditSnapshot ilmtCoreAuditSnapshot = new ILMTCoreAuditSnapshot(computerGroupId, startDate, endDate, locale, encoding, isWindows,
					timeZone, sessionId, allMetricsGen.getProductsUnderBundlesPerMetricMap(), allMetricsGen.getBundleTypes(),
					allMetricsGen.getBundleProductIds(), otherGen.getProductIds());
			ilmtCoreAuditSnapshot.generate();
			time2 = System.currentTimeMillis();
			LT.info("Audit Snapshot: The ILMTCoreAuditSnapshot execution took " + ((time2 - time1) / 1000) + " seconds.");
			// The snapshot supplies its own files, column names and checksums, which are merged
			// into the shared collections.
			csvFiles.addAll(ilmtCoreAuditSnapshot.getCsvFiles());
			csvsColumnNames.putAll(ilmtCoreAuditSnapshot.getCsvsColumnNames());
			allFilesChecksums.putAll(ilmtCoreAuditSnapshot.getAllFilesChecksums());
			Map<Short, Date> ilmtAggregationStatus = ilmtCoreAuditSnapshot.getAggregationStatus();
			Date pvuTableVersion = ilmtCoreAuditSnapshot.getPvuTableVersion();
			
			List<AbstractAuditReportCsvGenerator<?>> generatorList = new LinkedList<>();
			
			//only users with view_sam_audit_trail permission can get Audit Trails table
			if (authInfo.isValidPermission("view_sam_audit_trail")) {
				time1 = System.currentTimeMillis();
				AuditTrailsCsvGenerator auditGen = new AuditTrailsCsvGenerator(locale, encoding, isWindows, computerGroupId, startDate, endDate, timeZone, sessionId);
				csvFiles.add(auditGen.generateCsvFile());
				generatorList.add(auditGen);
				time2 = System.currentTimeMillis();
				LT.info("Audit Snapshot: The AuditTrailsCsvGenerator execution took " + ((time2 - time1) / 1000) + " seconds.");
			}
			
			generatorList.add(otherGen);
			generatorList.add(allMetricsGen);
						
			//collect columns names and checksums of all files
			generatorList.stream().forEach(generator -> {
				csvsColumnNames.put(generator.getFilename(), generator.getColumnNamesWithColumnNumber());
				allFilesChecksums.put(generator.getFilename(), generator.getFileChecksum());
			});
			
			time1 = System.currentTimeMillis();
			// Receives the column-name map built above, so it must come after that collection. Its
			// own columns are not added to the map. Only its checksum is recorded.
			DataConditionCsvGenerator dataGen = new DataConditionCsvGenerator(locale, encoding, isWindows, computerGroupId, startDate, endDate, reportFilter, customFields, csvsColumnNames, metricTypes, timeZone, sessionId, attachementFileName, authInfo.getUserName(), includeImportStatus, ilmtAggregationStatus, pvuTableVersion);
			csvFiles.add(dataGen.generateCsvFile());
			allFilesChecksums.put(dataGen.getFilename(), dataGen.getFileChecksum());
			time2 = System.currentTimeMillis();
			LT.info("Audit Snapshot: The DataConditionCsvGenerator execution took " + ((time2 - time1) / 1000) + " seconds.");
			
			//comment file
			if(auditComment != null && !auditComment.equals("")){
				time1 = System.currentTimeMillis();
				// commentGen is reused for the attachment below; each checksum is recorded before
				// the variable is reassigned.
				commentGen = new AuditCommentGenerator(locale, encoding, "audit-comment-file", FILES_COMMENT_FILE_NAME, isWindows, sessionId);
				csvFiles.add(commentGen.generateAuditCommentFile(auditComment));
				allFilesChecksums.put(commentGen.getFilename(), commentGen.getFileChecksum());
				time2 = System.currentTimeMillis();
				LT.info("Audit Snapshot: The comment generation execution took " + ((time2 - time1) / 1000) + " seconds.");
			}
			//attachment file
			if(attachment != null && attachment.length != 0 || !attachementFileName.equals("")){
				time1 = System.currentTimeMillis();
				String[] nameParts = attachementFileName.split("\\.");
				// Only the part after the last dot is kept. For example, report.final.pdf becomes
				// audit_attachment.pdf, and a name without a dot becomes audit_attachment.
				String attachementName = FILES_ATTACHMENT_FILE_PREFIX + (nameParts.length > 1 ? nameParts[nameParts.length - 1] : "");
				commentGen = new AuditCommentGenerator(locale, encoding, "audit-attachment-file", attachementName, isWindows, sessionId);
				csvFiles.add(commentGen.generateAttachmentFile(attachment));
				allFilesChecksums.put(commentGen.getFilename(), commentGen.getFileChecksum());
				time2 = System.currentTimeMillis();
				LT.info("Audit Snapshot: The generate comment attachment execution took " + ((time2 - time1) / 1000) + " seconds.");
			}
			
			time1 = System.currentTimeMillis();
			// The checksum file covers every checksum gathered so far. The signature, public key
			// and readme added after it are not listed in it.
			csvFiles.add(CreateCsvsChecksumsFile.createChecksumFile(dataGen.getDirectoryToStoreFile() + File.separatorChar + FILES_CHECKSUMS_FILE_NAME, allFilesChecksums));
			time2 = System.currentTimeMillis();
			LT.info("Audit Snapshot: The generate file with checksums execution took " + ((time2 - time1) / 1000) + " seconds.");
			
			time1 = System.currentTimeMillis();
			// Signs the checksums file just written and places the signature next to it in the
			// session directory.
			csvFiles.add(CreateChecksumSignatureFile.createSignature(dataGen.getDirectoryToStoreFile() +  File.separatorChar +
														File.separatorChar + FILES_CHECKSUMS_FILE_NAME,
														dataGen.getDirectoryToStoreFile() + File.separatorChar + FILES_SIGNATURE_FILE_NAME));
			time2 = System.currentTimeMillis();
			LT.info("Audit Snapshot: Add signature file for checksums.txt execution took " + ((time2 - time1) / 1000) + " seconds.");
			
			time1 = System.currentTimeMillis();
			csvFiles.add(GeneratePublicKeyFile.getFile(dataGen.getDirectoryToStoreFile()));
			time2 = System.currentTimeMillis();
			LT.info("Audit Snapshot: Add public keyfile execution took " + ((time2 - time1) / 1000) + " seconds.");
			
			time1 = System.currentTimeMillis();
			ReadmeFileGenerator readMeGen = new ReadmeFileGenerator(locale, encoding, "readme-file", dataGen.getDirectoryToStoreFile() + File.separatorChar + FILES_README_FILE_NAME, isWindows, sessionId);
			csvFiles.add(readMeGen.generateReadmeFile());
			time2 = System.currentTimeMillis();
			LT.info("Audit Snapshot: The generate and add readme file execution took " + ((time2 - time1) / 1000) + " seconds.");
			
			time1 = System.currentTimeMillis();
			// Zipping is the last step, and it deletes the listed files whether or not it
			// succeeds.
			result = generateZip(csvFiles);
			time2 = System.currentTimeMillis();
			LT.info("Audit Snapshot: The generateZip execution took " + ((time2 - time1) / 1000) + " seconds.");

		} catch (IBMSlmException e) {
			LT.error(CLASS_NAME, "exportToCSV", e);
			// Only IBMSlmException is wrapped here; an SlmException from any step propagates
			// unchanged. In either case the finally block still removes the session directory.
			throw new SlmException("It was not possible to generate ILMT Core Audit Snapshot.", e);
		} finally {
			removeTmpSessionDirectory(sessionId);
		}		
		
		LT.exit(CLASS_NAME, "exportToCSV");
		return result;
		
	}
	
	/**
	 * The method removes temporary session directory were all generated files were located.
	 * @param sessionId is a random number that identifies actual Audit Snapshot process.
	 * @throws SlmException exception on removing directory occured.
	 */
	private static void removeTmpSessionDirectory (Long sessionId) throws SlmException {
		// Rebuilds the same base/sessionId path as AbstractCsvGenerator.getDirectoryToStoreFile,
		// so both fallback rules must stay identical, or the wrong directory is removed.
		String directoryToStoreFile = null;
		try {
			directoryToStoreFile = SlmSystem.getInstance().getProperty("tempPathForGeneratedFiles");
		} catch (NullPointerException e) {
			LT.warning("Missing system property: " + "tempPathForGeneratedFiles" + " - it will be set to " + AbstractCsvGenerator.DEFAULT_DIRECTORY_TO_STORE_FILE);
			directoryToStoreFile = AbstractCsvGenerator.DEFAULT_DIRECTORY_TO_STORE_FILE;
		}
		if (null == directoryToStoreFile || directoryToStoreFile.length() == 0) {
			directoryToStoreFile = AbstractCsvGenerator.DEFAULT_DIRECTORY_TO_STORE_FILE;
		}
		
		directoryToStoreFile = directoryToStoreFile + File.separatorChar + sessionId;
		FileSystemUtils.delete(new File(directoryToStoreFile));
	}
	
	private static byte[] generateZip(List<File> fileList) throws SlmException {
		LT.entry(CLASS_NAME, "generateZip");
		// The whole archive is held in memory and returned as bytes.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] result = new byte[0];
		
		try {
			ZipUtility zip = new ZipUtility();
			zip.zip(fileList, output);				
			result = output.toByteArray();
		} catch (IOException e) {
			LT.error("generateZip", e);
			throw new SlmException("CODIF1501E", new Object[] {});			
		} catch (SlmException e) {
			LT.error ("generateZip", e);
			throw e;
		} catch (Exception e) {
			LT.error ("generateZip", e);
			throw new SlmException("CODDB3013E", new Object[] {});	
		} finally {
			// Runs on success and on failure, so no generated file outlives this call. Setting the
			// loop variable to null has no effect on the list.
			for (File contentFile : fileList) {
				if (contentFile != null) {
					contentFile.delete();
					contentFile = null;
				}
			}
		}
		
		LT.exit(CLASS_NAME, "generateZip");
		return result;
	}
	
	private static void setUpSecurityProvider() {
		// Locking on Security.class keeps concurrent exports from both adding the provider. The
		// lookup uses the class's simple name as the provider name.
		synchronized (Security.class) {
			if (Security.getProvider(IBMJCEFIPS.class.getSimpleName()) == null) {
				Security.addProvider(new IBMJCEFIPS());
			}
		}
	}
	

}
