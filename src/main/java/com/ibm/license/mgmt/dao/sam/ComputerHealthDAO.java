/*
 * Keeps one health row per computer in sam.computer_healths, keyed by computer_id. checkIfExists
 * tells whether that row is present, which decides between insert and update, since update changes
 * nothing when no row matches. Both write paths bind their parameters through fillStmt, so the
 * placeholders in SQL_INSERT and SQL_UPDATE must come in the same order as its ten bindings, with
 * computer_id last. The insert writes fixed literals for the four status flags,
 * is_filesys_scan_successful and is_scanning_shared_disks, and update leaves those columns as they
 * are. findByComputerId reads the same nine bound columns back into a ComputerHealthVO.
 */
package com.ibm.license.mgmt.dao.sam;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class ComputerHealthDAO extends DAO {
    
    /**
     * Selects a constant because only the presence of a row matters.
     */
    private static final String SQL_CHECK_BY_COMPUTER_ID =  
        " select 1"
        + " from sam.computer_healths" 
        + " where computer_id = ? ";
    
    /**
     * Of the sixteen columns, six take literal values, leaving ten placeholders. Their order is
     * agent, scanner, catalog flag, idtag flag, package flag, catalog version, custom version, two
     * timestamps and then computer_id, which is the order fillStmt binds.
     */
    private static final String SQL_INSERT =             
        " insert into sam.computer_healths ("
        + " \t is_out_of_date,"
        + " \t is_low_on_disk_space,"
        + " \t is_out_of_sync,"
        + " \t is_missing_prereqs,"
        + " \t agent_version,"
        + " \t scanner_version,"
        + " \t is_catalog_scan_successful,"
        + " \t is_filesys_scan_successful, "
    	+ "    is_idtag_scan_successful,"
        + " \t is_package_scan_successful,"
        + " \t catalog_version,"
        + " \t catalog_custom_content_version,"
        + " \t last_scan_attempt,"
        + " \t last_hw_scan_success,"
        + " \t is_scanning_shared_disks,"
        + " \t computer_id" 
        + "    ) values ("
        + " \t 0,"
        + " \t 0,"
        + " \t 0,"
        + " \t 0,"
        + " \t ?,"
        + " \t ?,"
        + " \t ?, " //is_catalog_scan_successful
        + "    1,"  //is_filesys_scan_successful
        + " \t ?,"
        + " \t ?,"
        + " \t ?,"
        + " \t ?,"
        + " \t ?,"
        + " \t ?,"
        + " \t 0,"
        + " \t ?"
        + "    ) "
        + DAO.semicolonForMSSQL();

    
    /**
     * Nine SET placeholders followed by the WHERE computer_id, which is the order fillStmt binds.
     * Columns set as literals on insert are not changed here.
     */
    private static final String SQL_UPDATE =
        " update sam.computer_healths set"
        + " \t agent_version = ?,"
        + " \t scanner_version = ?,"
        + " \t is_catalog_scan_successful = ?,"
    	+ " \t is_idtag_scan_successful = ?,"
        + " \t is_package_scan_successful = ?,"
        + " \t catalog_version = ?,"
        + " \t catalog_custom_content_version = ?,"
        + " \t last_scan_attempt = ?,"
        + " \t last_hw_scan_success = ? "
        + " where computer_id = ? ";
    
    /**
     * The column order must match the reads in findByComputerId, which use an incrementing index.
     */
    private static final String SQL_FIND_BY_COMPUTER_ID =             
        " select"
        + " \t agent_version,"
        + " \t scanner_version,"
        + " \t is_catalog_scan_successful,"
    	+ " \t is_idtag_scan_successful,"
        + " \t is_package_scan_successful,"
        + " \t catalog_version,"
        + " \t catalog_custom_content_version,"
        + " \t last_scan_attempt," 
        + " \t last_hw_scan_success " 
        + " from sam.computer_healths " 
            + " where computer_id = ? ";

    /**
     * Returns null when no row exists. The computer id on the result is taken from the argument,
     * not read from the row.
     */
    public ComputerHealthVO findByComputerId(Long computerId) throws SlmException {
        ComputerHealthVO result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(SQL_FIND_BY_COMPUTER_ID);
            DBUtility.setLong(stmt, 1, computerId);
            rs = stmt.executeQuery();
            
            if(rs.next()) {
                int i = 1;
                
                result = new ComputerHealthVO();
                result.setAgentVersion(DBUtility.getString(rs, i++));
                result.setScannerVersion(DBUtility.getString(rs, i++));
                // The three flags are read as optional Booleans, matching the VO's nullable
                // Boolean fields.
                result.setCatalogScanSuccessful(DBUtility.getOptBoolean(rs, i++));
                result.setIdtagScanSuccessful(DBUtility.getOptBoolean(rs, i++));
                result.setPackageScanSuccessful(DBUtility.getOptBoolean(rs, i++));
                result.setCatalogVersion(DBUtility.getLong(rs, i++));
                result.setCustomCatalogVersion(DBUtility.getLong(rs, i++));
                // Both timestamps are read as GMT, the same way fillStmt writes them.
                result.setLastScanAttempt(DBUtility.getGmtTimestamp(rs, i++));
                result.setLastHwScanSuccess(DBUtility.getGmtTimestamp(rs, i++));
                result.setComputerID(computerId);
            }
            
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
        }
        return result;
        
    }

    /**
     * Returns true as soon as one row matches and false when none does.
     */
    public boolean checkIfExists(Long computerID) throws SlmException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {

            stmt = getConnection().prepareStatement(SQL_CHECK_BY_COMPUTER_ID);
            DBUtility.setLong(stmt, 1, computerID);
            rs = stmt.executeQuery();

            if(rs.next()) {
                result = true;
            } 
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
        }

        return result;
    }
    
    /**
     * Binds the VO through fillStmt. The literal columns in SQL_INSERT supply the remaining
     * values.
     */
    public void insert(ComputerHealthVO vo) throws SlmException {

        PreparedStatement stmt = null;

        try {
            stmt = getConnection().prepareStatement(SQL_INSERT);
            fillStmt(stmt, vo);
            stmt.executeUpdate();

        } catch (SQLException e1) {
            throw SqlUtility.sqlToSlmException(e1);
        } finally {
            DBUtility.close(stmt);
        }
    }

    /**
     * When no row has the VO's computer id, this changes nothing and raises no error.
     */
    public void update(ComputerHealthVO vo) throws SlmException {

        PreparedStatement stmt = null;

        try {
            stmt = getConnection().prepareStatement(SQL_UPDATE);
            fillStmt(stmt, vo);
            stmt.executeUpdate();

        } catch (SQLException e1) {
            throw SqlUtility.sqlToSlmException(e1);
        } finally {
            DBUtility.close(stmt);
        }
    }

    /**
     * The binding order is shared by SQL_INSERT and SQL_UPDATE, so a column added to either
     * statement must be added here at the same position in both.
     */
    private void fillStmt(PreparedStatement stmt, ComputerHealthVO vo) throws SQLException {
        int i = 1;
        DBUtility.setString(stmt, i++, vo.getAgentVersion());
        DBUtility.setString(stmt, i++, vo.getScannerVersion());
        DBUtility.setOptBoolean(stmt, i++, vo.isCatalogScanSuccessful());
        DBUtility.setOptBoolean(stmt, i++, vo.isIdtagScanSuccessful());
        DBUtility.setOptBoolean(stmt, i++, vo.isPackageScanSuccessful());
        DBUtility.setOptLong(stmt, i++, vo.getCatalogVersion());
        DBUtility.setLong(stmt, i++, vo.getCustomCatalogVersion());
        DBUtility.setGmtTimestamp(stmt, i++, vo.getLastScanAttempt());
        DBUtility.setGmtTimestamp(stmt, i++, vo.getLastHwScanSuccess());
        // computer_id is bound last. That is the WHERE parameter in the update and the final value
        // in the insert.
        DBUtility.setLong(stmt, i++, vo.getComputerID());
    }
    
    /**
     * Carries one computer's health row between the DAO and its callers. The three scan flags
     * default to null, so a flag that was never set stays distinct from false.
     */
    public static class ComputerHealthVO {
        private Long computerID;
        private String agentVersion;
        private String scannerVersion;
        private Boolean catalogScanSuccessful = null;
    	private Boolean idtagScanSuccessful = null;
        private Boolean packageScanSuccessful = null;
        private Long catalogVersion;
        private Long customCatalogVersion;
        private Date lastScanAttempt;
        private Date lastHwScanSuccess;
        
        public Long getComputerID() {
            return computerID;
        }
        public void setComputerID(Long computerID) {
            this.computerID = computerID;
        }
        public String getAgentVersion() {
            return agentVersion;
        }
        public void setAgentVersion(String agentVersion) {
            this.agentVersion = agentVersion;
        }
        public String getScannerVersion() {
            return scannerVersion;
        }
        public void setScannerVersion(String scannerVersion) {
            this.scannerVersion = scannerVersion;
        }
        public Boolean isCatalogScanSuccessful() {
            return catalogScanSuccessful;
        }
        public void setCatalogScanSuccessful(Boolean catalogScanSuccessful) {
            this.catalogScanSuccessful = catalogScanSuccessful;
        }
        public Boolean isIdtagScanSuccessful() {
        	return idtagScanSuccessful;
        }
        public void setIdtagScanSuccessful(Boolean idtagScanSuccessful) {
        	this.idtagScanSuccessful = idtagScanSuccessful;
        }
        public Boolean isPackageScanSuccessful() {
            return packageScanSuccessful;
        }
        public void setPackageScanSuccessful(Boolean packageScanSuccessful) {
            this.packageScanSuccessful = packageScanSuccessful;
        }
        public Long getCatalogVersion() {
            return catalogVersion;
        }
        public void setCatalogVersion(Long catalogVersion) {
            this.catalogVersion = catalogVersion;
        }
        public Long getCustomCatalogVersion() {
            return customCatalogVersion;
        }
        public void setCustomCatalogVersion(Long customCatalogVersion) {
            this.customCatalogVersion = customCatalogVersion;
        }
        public Date getLastScanAttempt() {
            return lastScanAttempt;
        }
        public void setLastScanAttempt(Date lastScanAttempt) {
            this.lastScanAttempt = lastScanAttempt;
        }
        public Date getLastHwScanSuccess() {
            return lastHwScanSuccess;
        }
        public void setLastHwScanSuccess(Date lastHwScanSuccess) {
            this.lastHwScanSuccess = lastHwScanSuccess;
        }
    }
}
