/*
 * Writes either one text comment or one raw byte attachment to a file named by the inherited
 * filename inside getDirectoryToStoreFile(). Every byte passes through a SHA-256
 * DigestOutputStream, so getFileChecksum can return the hash of what was written. The table hooks
 * inherited from AbstractCsvGenerator do nothing here, and only the two generate methods produce
 * output. Both methods overwrite the shared md field, so getFileChecksum must be called after the
 * generate call whose checksum is wanted.
 */
package com.ibm.license.mgmt.core.csv.audit;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;
import com.ibm.license.mgmt.core.csv.AbstractCsvGenerator;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Locale;

public class AuditCommentGenerator extends AbstractCsvGenerator<Object> {

	/**
	 * Replaced by each generate call. MessageDigest.digest() resets it, so it yields the file's
	 * hash only once.
	 */
	private MessageDigest md = null;
	private OutputStreamWriter osw = null;
	
	public AuditCommentGenerator(Locale locale, String encoding,
			String generatorName, String filename, boolean isWindows, Long sessionId) {
		super(locale, encoding, generatorName, filename, isWindows, sessionId);
		
	}

	/**
	 * Returns null, as loadTableData does, because this generator writes free content rather than
	 * table rows.
	 */
	@Override
	protected String[] getColumnNames() {
		return null;
	}

	@Override
	protected Object[] loadTableData() throws SlmException {
		return null;
	}

	@Override
	protected void loadAndPrintTableData() throws SlmException, IOException {
		// no operation
	}
	
	private static final String CLASSNAME = AuditCommentGenerator.class.getSimpleName();
	
	/**
	 * Generates audit trails comment file
	 * 
	 * @param comment	file contents
	 * @return	generated file
	 * @throws SlmException
	 */
	public File generateAuditCommentFile(String comment) throws SlmException{
		LT.entry(CLASSNAME, "generateAuditCommentFile");  //$NON-NLS-1$
		// Without a filename, the method logs and throws before it creates any file.
		if (filename == null){
			LT.error("generateAuditCommentFile", new NullPointerException("Filename was not set for: " + generatorName)); //$NON-NLS-1$ //$NON-NLS-2$
			throw new SlmException("CODDB3013E", new Object[] {}); //$NON-NLS-1$
		}
		String filePathName = filename;
		String directoryToStoreFile = getDirectoryToStoreFile();
		filePathName = directoryToStoreFile + File.separatorChar + filePathName;
		File contentFile = new File(filePathName).getAbsoluteFile();
		
		OutputStream stream = null;
		
		try {
			// FileOutputStream creates the file or truncates an existing one.
			stream = new FileOutputStream(contentFile);
			
			try {
				// Make sure we can compute messages digests
				synchronized (Security.class) {
					// Checks and adds the FIPS provider under a lock on Security.class, so
					// concurrent calls do not both add it. The provider is looked up by the
					// class's simple name.
					if (Security.getProvider(IBMJCEFIPS.class.getSimpleName()) == null) {
						Security.addProvider(new IBMJCEFIPS());
					}
				}
				md = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
				// From here on, every byte written to stream also updates md, so the digest covers
				// exactly the bytes that reach the file.
				stream = new DigestOutputStream(stream, md);

			} catch (NoSuchAlgorithmException e) {
				// This always throws, so a missing SHA-256 ends the method before any content is
				// written.
				throwMessageDigestUnavailable(e);
			}
			// The comment is encoded with the generator's encoding before hashing, so the checksum
			// depends on that encoding.
			osw = new OutputStreamWriter(stream, encoding);
		} catch (FileNotFoundException e) {
			LT.error(CLASSNAME, "generateCsvFile", e); //$NON-NLS-1$
			contentFile.delete();
			throw new SlmException("CODIF1501E"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			LT.error("generateAuditCommentFile", e); //$NON-NLS-1$
			// An unsupported encoding falls back to the platform default charset, still writing
			// through the digesting stream when one was set up.
			osw = new OutputStreamWriter(stream);
		}
		
		 try {
			 osw.write(comment);
			 // Flush pushes the writer's buffer through to the digest and the file; closing osw in
			 // finally also closes the underlying streams.
			 osw.flush();
		} catch (IOException e) {
			LT.error("generateAuditCommentFile", e); //$NON-NLS-1$
			throw new SlmException("CODIF1501E"); //$NON-NLS-1$
		} catch (Exception e) {
			LT.error("generateAuditCommentFile", e); //$NON-NLS-1$
			throw new SlmException("CODDB3013E"); //$NON-NLS-1$
		} finally {
			try {
				if (osw != null) {
					osw.close();
				}
			} catch (IOException e) {
				LT.error("generateAuditCommentFile", e); //$NON-NLS-1$
			}
		}
		LT.exit(CLASSNAME, "generateCsvFile"); //$NON-NLS-1$
		
		return contentFile;
		
	}
	
	/**
	 * Generates audit trails attachment file
	 * 
	 * @param attachment	file contents
	 * @return	generated file
	 * @throws SlmException
	 */
	public File generateAttachmentFile(byte[] attachment) throws SlmException{
		LT.entry(CLASSNAME, "generateAuditCommentFile");  //$NON-NLS-1$
		if (filename == null){
			LT.error("generateAuditCommentFile", new NullPointerException("Filename was not set for: " + generatorName)); //$NON-NLS-1$ //$NON-NLS-2$
			throw new SlmException("CODDB3013E", new Object[] {}); //$NON-NLS-1$
		}
		String filePathName = filename;
		String directoryToStoreFile = getDirectoryToStoreFile();
		filePathName = directoryToStoreFile + File.separatorChar + filePathName;
		File contentFile = new File(filePathName).getAbsoluteFile();
		
		OutputStream stream = null;
		
		try {
			stream = new FileOutputStream(contentFile);
			
			try {
				// Make sure we can compute messages digests
				synchronized (Security.class) {
					if (Security.getProvider(IBMJCEFIPS.class.getSimpleName()) == null) {
						Security.addProvider(new IBMJCEFIPS());
					}
				}
				md = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
				stream = new DigestOutputStream(stream, md);

			} catch (NoSuchAlgorithmException e) {
				throwMessageDigestUnavailable(e);
			}
			
		} catch (FileNotFoundException e) {
			LT.error(CLASSNAME, "generateCsvFile", e); //$NON-NLS-1$
			contentFile.delete();
			throw new SlmException("CODIF1501E"); //$NON-NLS-1$
		} 
		
		 try {
			 // Bytes go straight to the digesting stream with no charset step, so the checksum is
			 // over the attachment bytes exactly.
			 stream.write(attachment);
			 stream.flush();
		} catch (IOException e) {
			LT.error("generateAuditCommentFile", e); //$NON-NLS-1$
			throw new SlmException("CODIF1501E"); //$NON-NLS-1$
		} catch (Exception e) {
			LT.error("generateAuditCommentFile", e); //$NON-NLS-1$
			throw new SlmException("CODDB3013E"); //$NON-NLS-1$
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				LT.error("generateAuditCommentFile", e); //$NON-NLS-1$
			}
		}
		LT.exit(CLASSNAME, "generateCsvFile"); //$NON-NLS-1$
		
		return contentFile;
		
	}
	
	
	private void throwMessageDigestUnavailable(NoSuchAlgorithmException e)
		throws SlmException {
		throw new SlmException("SHA-256 message digest algorithm not found." //$NON-NLS-1$
				+ " Message digest unavailable.", e); //$NON-NLS-1$
	}

	public byte[] getFileChecksum() {
		// Returns null if no generate call has set md. Because digest() resets md, a second call
		// returns the hash of empty input.
		return md == null ? null : md.digest();
	}
	
	
		
}
