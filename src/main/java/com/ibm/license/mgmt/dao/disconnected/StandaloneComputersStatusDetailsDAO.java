/*
 * Stores and reads one row of scan health per computer in the standalone computers status table.
 * For each of six software scan kinds the row holds a status code, a last run time and a last
 * successful run time, and for hardware it also holds a change time. updateStatus binds a computer
 * id and a DisconnectedHealhStatus into a single MERGE that inserts the row when it is absent and
 * overwrites it when it exists. getStatus selects the same columns back into a new
 * DisconnectedHealhStatus. Both methods rely on the column order in the two SQL constants matching
 * the order of their positional setter and getter calls.
 */
package com.ibm.license.mgmt.dao.disconnected;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Has no fields of its own beyond constants, and each method prepares, runs and closes its own
 * statement, so the methods need no particular call order.
 */
public class StandaloneComputersStatusDetailsDAO extends DAO
{
   static final String COPYRIGHT = Copyright.COPYRIGHT;
   
   public StandaloneComputersStatusDetailsDAO()
   {
      super();
   }
   
   /**
    * Has a space on each side so it can sit directly between SQL keywords, as in "from" +
    * TABLE_NAME + "where", without the tokens running together.
    */
   public static final String TABLE_NAME = " sam.standalone_computers_status_details ";
   
   /**
    * Selects 22 columns and not computer_id, so result column 1 is last_sw_scan_status. getStatus
    * reads the columns by position in exactly this order, so adding or reordering a column here
    * needs the same change there.
    */
   public static final String SQL_FIND_BY_COMPUTER_ID = 
         "	select " +
         "          last_sw_scan_status, " +
         "          last_sw_scan_time, " +
         "          last_sw_scan_success_time, " +
         "          last_sw_docker_scan_status, " +
         "          last_sw_docker_scan_time, " +
         "          last_sw_docker_scan_success_time, " +
         "          last_sw_iso_scan_status, " +
         "          last_sw_iso_scan_time, " +
         "          last_sw_iso_scan_success_time, " +
         "          last_sw_catalog_scan_status, " +
         "          last_sw_catalog_scan_time, " +
         "          last_sw_catalog_scan_success_time, " +
         "          last_sw_package_scan_status, " +
         "          last_sw_package_scan_time, " +
         "          last_sw_package_scan_success_time, " +
         "          last_sw_slm_scan_status, " +
         "          last_sw_slm_scan_time, " +
         "          last_sw_slm_scan_success_time, " +
         "          last_hw_scan_status, " +
         "          last_hw_scan_time, " +
         "          last_hw_scan_success_time, " +
         "          last_hw_scan_change_time " +
         "	from " + TABLE_NAME +
         "	where computer_id = ? ";
   
   /**
    * Upsert keyed on computer_id. The one-row derived table tmp is built from 23 parameters: the
    * computer id first, then the same 22 columns in the order of SQL_FIND_BY_COMPUTER_ID, with
    * fromSysDummy() completing that select. When no row has the id, all 23 values are inserted.
    * Otherwise all 22 non-key columns are overwritten, so there is no partial update and a caller
    * must supply every value it wants kept. semicolonForMSSQL() is appended after the whole
    * statement.
    */
   public static final String MERGE_STATUS = 
         " merge into " + TABLE_NAME + " dst using ( " +
         "	select " +
         "          ? as computer_id, " +
         "          ? as last_sw_scan_status, " +
         "          ? as last_sw_scan_time, " +
         "          ? as last_sw_scan_success_time, " +
         "          ? as last_sw_docker_scan_status, " +
         "          ? as last_sw_docker_scan_time, " +
         "          ? as last_sw_docker_scan_success_time, " +
         "          ? as last_sw_iso_scan_status, " +
         "          ? as last_sw_iso_scan_time, " +
         "          ? as last_sw_iso_scan_success_time, " +
         "          ? as last_sw_catalog_scan_status, " +
         "          ? as last_sw_catalog_scan_time, " +
         "          ? as last_sw_catalog_scan_success_time, " +
         "          ? as last_sw_package_scan_status, " +
         "          ? as last_sw_package_scan_time, " +
         "          ? as last_sw_package_scan_success_time, " +
         "          ? as last_sw_slm_scan_status, " +
         "          ? as last_sw_slm_scan_time, " +
         "          ? as last_sw_slm_scan_success_time, " +
         "          ? as last_hw_scan_status, " +
         "          ? as last_hw_scan_time, " +
         "          ? as last_hw_scan_success_time, " +
         "          ? as last_hw_scan_change_time " +
                       fromSysDummy() + " ) tmp " +
         "	on dst.computer_id = tmp.computer_id " + 
         " when not matched then insert ( " +
         "          computer_id, " +
         "          last_sw_scan_status, " +
         "          last_sw_scan_time, " +
         "          last_sw_scan_success_time, " +
         "          last_sw_docker_scan_status, " +
         "          last_sw_docker_scan_time, " +
         "          last_sw_docker_scan_success_time, " +
         "          last_sw_iso_scan_status, " +
         "          last_sw_iso_scan_time, " +
         "          last_sw_iso_scan_success_time, " +
         "          last_sw_catalog_scan_status, " +
         "          last_sw_catalog_scan_time, " +
         "          last_sw_catalog_scan_success_time, " +
         "          last_sw_package_scan_status, " +
         "          last_sw_package_scan_time, " +
         "          last_sw_package_scan_success_time, " +
         "          last_sw_slm_scan_status, " +
         "          last_sw_slm_scan_time, " +
         "          last_sw_slm_scan_success_time, " +
         "          last_hw_scan_status, " +
         "          last_hw_scan_time, " +
         "          last_hw_scan_success_time, " +
         "          last_hw_scan_change_time " +
         " ) values ( " +
         "          tmp.computer_id, " +
         "          tmp.last_sw_scan_status, " +
         "          tmp.last_sw_scan_time, " +
         "          tmp.last_sw_scan_success_time, " +
         "          tmp.last_sw_docker_scan_status, " +
         "          tmp.last_sw_docker_scan_time, " +
         "          tmp.last_sw_docker_scan_success_time, " +
         "          tmp.last_sw_iso_scan_status, " +
         "          tmp.last_sw_iso_scan_time, " +
         "          tmp.last_sw_iso_scan_success_time, " +
         "          tmp.last_sw_catalog_scan_status, " +
         "          tmp.last_sw_catalog_scan_time, " +
         "          tmp.last_sw_catalog_scan_success_time, " +
         "          tmp.last_sw_package_scan_status, " +
         "          tmp.last_sw_package_scan_time, " +
         "          tmp.last_sw_package_scan_success_time, " +
         "          tmp.last_sw_slm_scan_status, " +
         "          tmp.last_sw_slm_scan_time, " +
         "          tmp.last_sw_slm_scan_success_time, " +
         "          tmp.last_hw_scan_status, " +
         "          tmp.last_hw_scan_time, " +
         "          tmp.last_hw_scan_success_time, " +
         "          tmp.last_hw_scan_change_time " +
         " ) " +
         " when matched then update set " +
         "          dst.last_sw_scan_status = tmp.last_sw_scan_status, " +
         "          dst.last_sw_scan_time = tmp.last_sw_scan_time, " +
         "          dst.last_sw_scan_success_time = tmp.last_sw_scan_success_time, " +
         "          dst.last_sw_docker_scan_status = tmp.last_sw_docker_scan_status, " +
         "          dst.last_sw_docker_scan_time = tmp.last_sw_docker_scan_time, " +
         "          dst.last_sw_docker_scan_success_time = tmp.last_sw_docker_scan_success_time, " +
         "          dst.last_sw_iso_scan_status = tmp.last_sw_iso_scan_status, " +
         "          dst.last_sw_iso_scan_time = tmp.last_sw_iso_scan_time, " +
         "          dst.last_sw_iso_scan_success_time = tmp.last_sw_iso_scan_success_time, " +
         "          dst.last_sw_catalog_scan_status = tmp.last_sw_catalog_scan_status, " +
         "          dst.last_sw_catalog_scan_time = tmp.last_sw_catalog_scan_time, " +
         "          dst.last_sw_catalog_scan_success_time = tmp.last_sw_catalog_scan_success_time, " +
         "          dst.last_sw_package_scan_status = tmp.last_sw_package_scan_status, " +
         "          dst.last_sw_package_scan_time = tmp.last_sw_package_scan_time, " +
         "          dst.last_sw_package_scan_success_time = tmp.last_sw_package_scan_success_time, " +
         "          dst.last_sw_slm_scan_status = tmp.last_sw_slm_scan_status, " +
         "          dst.last_sw_slm_scan_time = tmp.last_sw_slm_scan_time, " +
         "          dst.last_sw_slm_scan_success_time = tmp.last_sw_slm_scan_success_time, " +
         "          dst.last_hw_scan_status = tmp.last_hw_scan_status, " +
         "          dst.last_hw_scan_time = tmp.last_hw_scan_time, " +
         "          dst.last_hw_scan_success_time = tmp.last_hw_scan_success_time, " +
         "          dst.last_hw_scan_change_time = tmp.last_hw_scan_change_time " +
                    semicolonForMSSQL();
   
   /**
    * Writes the complete status for one computer. Parameters are bound by a running index, so the
    * calls below must follow the placeholder order in MERGE_STATUS: index 1 is computerId, indexes
    * 2 to 4 are the general software scan, and index 5 is the docker status. A null status throws
    * NullPointerException at the first getter, after the id is bound but before the statement
    * runs.
    */
   public void updateStatus(Long computerId, DisconnectedHealhStatus status)
         throws SlmException
   {
      PreparedStatement stmt = null;
      try
      {
         stmt = getConnection().prepareStatement(MERGE_STATUS);

         // Running index shared by all 23 setters; after the last call it holds 24.
         int i = 1;
         DBUtility.setLong(stmt, i++, computerId);
         // Each scan kind is bound as status, time, then success time, with setOptInteger for the
         // status and setGmtTimestamp for the times. The hardware scan adds a fourth value, its
         // change time, which is bound last.
         DBUtility.setOptInteger(stmt, i++, status.getLastSoftwareScanStatus());
         DBUtility.setGmtTimestamp(stmt, i++, status.getLastSoftwareScanTime());
         DBUtility.setGmtTimestamp(stmt, i++, status.getLastSoftwareScanSuccessTime());
         DBUtility.setOptInteger(stmt, i++, status.getLastDockerScanStatus());
         DBUtility.setGmtTimestamp(stmt, i++, status.getLastDockerScanTime());
         DBUtility.setGmtTimestamp(stmt, i++, status.getLastDockerScanSuccessTime());
         DBUtility.setOptInteger(stmt, i++, status.getLastIsoScanStatus());
         DBUtility.setGmtTimestamp(stmt, i++, status.getLastIsoScanTime());
         DBUtility.setGmtTimestamp(stmt, i++, status.getLastIsoScanSuccessTime());
         DBUtility.setOptInteger(stmt, i++, status.getLastCatalogScanStatus());
         DBUtility.setGmtTimestamp(stmt, i++, status.getLastCatalogScanTime());
         DBUtility.setGmtTimestamp(stmt, i++, status.getLastCatalogScanSuccessTime());
         DBUtility.setOptInteger(stmt, i++, status.getLastPackageScanStatus());
         DBUtility.setGmtTimestamp(stmt, i++, status.getLastPackageScanTime());
         DBUtility.setGmtTimestamp(stmt, i++, status.getLastPackageScanSuccessTime());
         DBUtility.setOptInteger(stmt, i++, status.getLastSlmScanStatus());
         DBUtility.setGmtTimestamp(stmt, i++, status.getLastSlmScanTime());
         DBUtility.setGmtTimestamp(stmt, i++, status.getLastSlmScanSuccessTime());
         DBUtility.setOptInteger(stmt, i++, status.getLastHwScanStatus());
         DBUtility.setGmtTimestamp(stmt, i++, status.getLastHwScanTime());
         DBUtility.setGmtTimestamp(stmt, i++, status.getLastHwScanSuccessTime());
         DBUtility.setGmtTimestamp(stmt, i++, status.getLastHwScanChangeTime());
         // The update count is not checked, so the method returns normally whether the row was
         // inserted or updated.
         stmt.executeUpdate();
      }
      catch (SQLException e)
      {
         // SQL errors leave the method only as SlmException, the type declared in its throws
         // clause.
         throw SqlUtility.sqlToSlmException(e);
      }
      finally
      {
         // Closes the statement on both the normal path and the exception path.
         DBUtility.close(stmt);
      }
   }
   
   /**
    * Returns the stored status for a computer, or null when the table has no row for that id, so
    * callers must handle a null result.
    */
   public DisconnectedHealhStatus getStatus(Long computerId)
         throws SlmException
   {
      // Stays null unless a row is found; this is how the not-found case reaches the caller.
      DisconnectedHealhStatus result = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try
      {
         stmt = getConnection().prepareStatement(SQL_FIND_BY_COMPUTER_ID);
         // The query has one placeholder, the computer id in the where clause.
         DBUtility.setLong(stmt, 1, computerId);
         rs = stmt.executeQuery();
         // Only the first row is read, so any further rows with the same id would be ignored.
         if (rs.next())
         {
            result = new DisconnectedHealhStatus();
            
            // Column numbering starts at 1 with last_sw_scan_status because the query does not
            // select computer_id. Each value therefore sits one position lower than its
            // MERGE_STATUS parameter: the docker status is column 4 here but parameter 5 there.
            int i = 1;
            // Statuses are read with getOptInteger and every time with getGmtTimestampAsDate,
            // mirroring setOptInteger and setGmtTimestamp in updateStatus. The 22 reads must
            // follow the select list exactly.
            result.setLastSoftwareScanStatus(DBUtility.getOptInteger(rs, i++));
            result.setLastSoftwareScanTime(DBUtility.getGmtTimestampAsDate(rs, i++));
            result.setLastSoftwareScanSuccessTime(DBUtility.getGmtTimestampAsDate(rs, i++));
            result.setLastDockerScanStatus(DBUtility.getOptInteger(rs, i++));
            result.setLastDockerScanTime(DBUtility.getGmtTimestampAsDate(rs, i++));
            result.setLastDockerScanSuccessTime(DBUtility.getGmtTimestampAsDate(rs, i++));
            result.setLastIsoScanStatus(DBUtility.getOptInteger(rs, i++));
            result.setLastIsoScanTime(DBUtility.getGmtTimestampAsDate(rs, i++));
            result.setLastIsoScanSuccessTime(DBUtility.getGmtTimestampAsDate(rs, i++));
            result.setLastCatalogScanStatus(DBUtility.getOptInteger(rs, i++));
            result.setLastCatalogScanTime(DBUtility.getGmtTimestampAsDate(rs, i++));
            result.setLastCatalogScanSuccessTime(DBUtility.getGmtTimestampAsDate(rs, i++));
            result.setLastPackageScanStatus(DBUtility.getOptInteger(rs, i++));
            result.setLastPackageScanTime(DBUtility.getGmtTimestampAsDate(rs, i++));
            result.setLastPackageScanSuccessTime(DBUtility.getGmtTimestampAsDate(rs, i++));
            result.setLastSlmScanStatus(DBUtility.getOptInteger(rs, i++));
            result.setLastSlmScanTime(DBUtility.getGmtTimestampAsDate(rs, i++));
            result.setLastSlmScanSuccessTime(DBUtility.getGmtTimestampAsDate(rs, i++));
            result.setLastHwScanStatus(DBUtility.getOptInteger(rs, i++));
            result.setLastHwScanTime(DBUtility.getGmtTimestampAsDate(rs, i++));
            result.setLastHwScanSuccessTime(DBUtility.getGmtTimestampAsDate(rs, i++));
            result.setLastHwScanChangeTime(DBUtility.getGmtTimestampAsDate(rs, i++));
         }
      }
      catch (SQLException e)
      {
         throw SqlUtility.sqlToSlmException(e);
      }
      finally
      {
         // The statement and the result set are both closed in the finally block, whether the
         // query succeeded or threw.
         DBUtility.close(stmt);
         DBUtility.close(rs);
      }
      return result;
   }
}
