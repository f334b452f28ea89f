/*
 * Registers scanned data source files in dbo.raw_datasource_files, inserting a row only for paths
 * that are not already present. insertAll binds each RawDatasourceFileVO into one prepared merge
 * statement, queues them as a batch and sends the batch once. The match key is the SHA-1 of the
 * full path, computed by getSha1FromString with a MessageDigest kept per thread.
 */
package com.ibm.license.mgmt.dao.dbo;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class RawDatasourceFileDAO extends DAO {
    final static String COPYRIGHT = Copyright.COPYRIGHT;
    
    /**
     * The merge is keyed on the SHA-1 of the path. An existing row with that hash is left
     * untouched. A new row gets deleted = 0 and fixed encryption and version values, written as
     * quoted strings for DB2 and as bare literals otherwise.
     */
    private static final String SQL_MERGE_INSERT =
    	" merge into dbo.raw_datasource_files rdf " + 
            "using ( " + 
            	"\tselect " + 
            	"\t\t? as full_path, " +
            	"\t\t? as full_path_sha1, " +
            	"\t\t? as file_size, " +
            	"\t\t? as sha1, " +
            	"\t\t? as sequence " +
            	fromSysDummy() + 
            " ) as tmp " + 
    	"on " + 
    		"\ttmp.full_path_sha1 = rdf.full_path_sha1 " + 
    	" when not matched then " + 
    		"\tinsert (full_path, full_path_sha1, file_size, sha1, deleted, encrypt_key, encrypt_iv, version,sequence) " +
    		"\tvalues ( " + 
    	        "\t\ttmp.full_path, " +
    	        "\t\ttmp.full_path_sha1, " +
    	        "\t\ttmp.file_size, " +
    	        "\t\ttmp.sha1, " +
    	        "\t\t0, " +
    	        (isDB2() ? "'0x00','0x00','0x0'" : "0x00,0x00,0x0") + "," +	
    		"\t\ttmp.sequence " +
    		"\t) " +
    	semicolonForMSSQL();
    
    /**
     * Every row in the call gets the same sequence value. When a file has no content hash, a
     * substitute is hashed from the path, a space and scanTime in milliseconds, so scanTime must
     * be non-null in that case. fileSize is unboxed, so it must be non-null.
     */
    public void insertAll(Date scanTime, Long sequence, List<RawDatasourceFileVO> toInsert) throws SlmException {
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(SQL_MERGE_INSERT);
            for (RawDatasourceFileVO vo : toInsert) {
                DBUtility.setString(stmt, 1, vo.getFilePath());
                DBUtility.setBlob(stmt, 2, getSha1FromString(vo.getFilePath()));
                DBUtility.setLong(stmt, 3, vo.getFileSize().intValue());
                DBUtility.setBlob(stmt, 4, vo.getSha1() != null ? vo.getSha1() 
                    : getSha1FromString(vo.getFilePath() + " " + scanTime.getTime()));
                DBUtility.setLong(stmt, 5, sequence);
                // Rows are only queued here; nothing is written until sendBatchUpdate runs after
                // the loop.
                DBUtility.addBatchUpdate(stmt);
            }
            DBUtility.sendBatchUpdate(stmt);
        } catch (SQLException e) {
            LT.error(ComputerPropertyDAO.class.getSimpleName(), "insertAll", e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }
    }

    /**
     * MessageDigest keeps internal state and is not thread-safe, so each thread creates its own
     * instance on first use.
     */
    private ThreadLocal<MessageDigest> digest = new ThreadLocal<MessageDigest>();

    private byte[] getSha1FromString(String value) {
        try {
            if (digest.get() == null) {
                digest.set(MessageDigest.getInstance("SHA-1"));
            }
            // reset clears any leftover state before hashing. Any exception along the way makes
            // the method return null.
            digest.get().reset();
            digest.get().update(value.getBytes(StandardCharsets.UTF_8));
            return digest.get().digest();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Input for insertAll: the file path, its size and an optional content hash.
     */
    public static class RawDatasourceFileVO {
        private String filePath;
        private Integer fileSize;
        private byte[] sha1;
        public String getFilePath() {
            return filePath;
        }
        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
        public Integer getFileSize() {
            return fileSize;
        }
        public void setFileSize(Integer fileSize) {
            this.fileSize = fileSize;
        }
        public byte[] getSha1() {
            return sha1;
        }
        public void setSha1(byte[] sha1) {
            this.sha1 = sha1;
        }
    }   
}
