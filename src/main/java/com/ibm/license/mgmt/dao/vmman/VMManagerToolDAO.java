/*
 * Reads and writes rows of sam.vm_manager_tools, turning each row into a VMManagerToolVO and back.
 * The finders get a connection from the base DAO, run one prepared statement and close the result
 * set and statement but not the connection. Inserts and updates run through the doInsert and
 * doUpdate hooks, with fillStatementFromVO binding fields in the same order as SQL_INSERT and
 * SQL_UPDATE. createVOFromRSet reads columns in SQL_ALL_FIELDS order. Rows are soft-deleted
 * through is_deleted, and vmtool_type values 1 and 2 split rows into the central and local
 * finders.
 */
package com.ibm.license.mgmt.dao.vmman;

import com.ibm.ilmt.core.util.vmmanager.VMManagerConstants;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.FilterHelper;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.Filter;
import com.ibm.license.mgmt.util.filters.FiltersContainer;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class VMManagerToolDAO extends DAO implements VMManagerConstants {

  static final String COPYRIGHT = Copyright.COPYRIGHT;

  /**
   * Column order here must match the read order in createVOFromRSet. The trailing index comments
   * count from 0, while JDBC reads start at 1, so v.id is read at index 1.
   */
  protected static final String SQL_ALL_FIELDS = "  v.id, " // 0
      + "  v.remote_computer_id, " // 1
      + "  v.computer_id, " //2
      + "  v.version, " //3
      + "  v.install_time, " //4
      + "  v.delete_time, " //5
      + "  v.is_deleted, " //6
      + "  v.vmtool_type "; //7
  
  /**
   * id is left out because it comes back through generated keys. vmtool_type is left out too, so a
   * new row takes the table's value for that column. The six parameters follow fillStatementFromVO
   * with withOID false.
   */
  private static final String SQL_INSERT = 
      "insert into sam.vm_manager_tools (" +
          "   remote_computer_id, " +
      "   computer_id, " +
      "   version, " +
      "   install_time, " +
      "  delete_time, " +
      "   is_deleted " +
      ") values (?, ?, ?, ?, ?, ?)";

  /**
   * Seven parameters, with id last, bound only when fillStatementFromVO gets withOID true.
   * vmtool_type isn't in the SET list, so updates never change it.
   */
  private static final String SQL_UPDATE = 
      "update sam.vm_manager_tools set "+
    "   remote_computer_id = ?, " + 
    "   computer_id = ?, "+
    "   version = ?, "+
    "   install_time = ?, "+
    "   delete_time = ?, "+
    "   is_deleted = ? " +
    " where " +
    "  id = ? "; 

  /**
   * Used by doLoad through the base class loadVO. Deleted rows are not filtered out.
   */
  private static final String SQL_LOAD = "select " + SQL_ALL_FIELDS +
      "from sam.vm_manager_tools v where v.id = ?";

  /**
   * Has no is_deleted condition and no ORDER BY, so a deleted row can match, and which of several
   * matches comes first is up to the database.
   */
  private static final String SQL_FIND_BY_COMPUTER_ID =  "select " +
          SQL_ALL_FIELDS + 
          "from " +
          "      sam.vm_manager_tools v "+
          "where " +
          "       computer_id = ? ";

  
  private static final String SQL_FIND_BY_ID =  "select " +
          SQL_ALL_FIELDS + 
          "from " +
          "      sam.vm_manager_tools v "+
          "where " +
          "       id = ? ";
  
  private static final String SQL_FIND_ALL = "select " + SQL_ALL_FIELDS + 
                "from sam.vm_manager_tools v";
  
  /**
   * Selects only live rows whose type is 1, the value setCentral writes.
   */
  private static final String SQL_FIND_CENTRAL = "select " + SQL_ALL_FIELDS + 
          "from sam.vm_manager_tools v " +
          "where is_deleted = 0 and vmtool_type = 1";
    
  private static final String SQL_FIND_LOCAL = "select " + SQL_ALL_FIELDS + 
          "from sam.vm_manager_tools v " +
          "where is_deleted = 0 and vmtool_type = 2";

  private static final String SQL_SET_CENTRAL = "update sam.vm_manager_tools set " +
      "vmtool_type = 1" +
      " where id = ? ";
  
  /**
   * Counts only rows not marked deleted.
   */
  private static final String SQL_COUNT = "select " + 
      "       count(1) " +
      "from " + 
      "      sam.vm_manager_tools " +
      " where " +
      "      is_deleted = 0 ";

  /**
   * The first parameter is the deleted flag, bound as a boolean by markDeleted and markNotDeleted.
   * The second is the row id.
   */
  private static final String SQL_MARK_DELETED = " update " +
      "       sam.vm_manager_tools " +
      " set " +
      "       is_deleted = ? " + //1
      " where " +
      "       id = ? ";

  
  public VMManagerToolDAO() {
    // Gives the base DAO the table this DAO works on.
    tableName = " sam.vm_manager_tools ";
  }

  /**
   * Returns null when no row has this id. A row marked deleted is still returned.
   */
  public VMManagerToolVO findById(long id) throws SlmException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection conn = getConnection();
    VMManagerToolVO result = null;
    try {
      stmt = conn.prepareStatement(SQL_FIND_BY_ID);
      DBUtility.setLong(stmt, 1, id);
      rs = stmt.executeQuery();
      if (rs.next()) {
        result = createVOFromRSet(rs);
      }
    } catch (SQLException e) {
      throw SqlUtility.sqlToSlmException(e);
    } finally {
      DBUtility.close(rs);
      DBUtility.close(stmt);
    }
    return result;
  }

  /**
   * Only the first matching row is kept. Any further rows for the same computer are ignored.
   */
  public VMManagerToolVO findByComputerId(long id) throws SlmException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection conn = getConnection();
    VMManagerToolVO result = null;
    try {
      stmt = conn.prepareStatement(SQL_FIND_BY_COMPUTER_ID);
      DBUtility.setLong(stmt, 1, id);
      rs = stmt.executeQuery();
      if (rs.next()) {
        result = createVOFromRSet(rs);
      }
    } catch (SQLException e) {
      throw SqlUtility.sqlToSlmException(e);
    } finally {
      DBUtility.close(rs);
      DBUtility.close(stmt);
    }
    return result;
  }

  /**
   * Returns live rows, paged by the filters' row start and row count. With null filters, it
   * returns every live row.
   */
  public List<VMManagerToolVO> findAll(FiltersContainer filters) throws SlmException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection conn = getConnection();
    List<VMManagerToolVO> results = new LinkedList<VMManagerToolVO>();
    try {
      // This adds the is_deleted filter to the caller's own container, so the container carries it
      // after the call.
      if (filters != null) {
          filters.addFilter(new Filter("is_deleted", "=", 0));
      }
      // Without filters, the live-row condition is written into the SQL directly, because no
      // Filter list exists to carry it.
      stmt = FilterHelper.createPreparedStatement(conn,
                  filters == null ? SQL_FIND_ALL + " where is_deleted = 0" : SQL_FIND_ALL, "where", filters);
      rs = stmt.executeQuery();
      // Integer.MAX_VALUE stands for no page limit when no filters are given.
      int rowCount = Integer.MAX_VALUE;
      if (filters != null) {
          // absolute puts the cursor on row rowStart, so the first next() below lands on the row
          // after it. For example, rowStart 0 starts at row 1, and rowStart 10 starts at row 11.
          rs.absolute(filters.getRowStart());
          rowCount = filters.getRowCount();
      }
      int count = 0;
      // next() runs before the count test, so with rowCount 5 the loop adds rows while count goes
      // from 0 to 4. On the sixth row, 5 < 5 fails and the loop stops.
      while (rs.next() && count++ < rowCount) {
        results.add(createVOFromRSet(rs));
      }
    } catch (SQLException e) {
      throw SqlUtility.sqlToSlmException(e);
    } finally {
      DBUtility.close(rs);
      DBUtility.close(stmt);
    }
    return results;
  }
  
  /**
   * Returns the first live type-1 row, or null if there is none.
   */
  public VMManagerToolVO findCentralTool() throws SlmException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection conn = getConnection();
    VMManagerToolVO result = null;
    try {
      stmt = conn.prepareStatement(SQL_FIND_CENTRAL);
      rs = stmt.executeQuery();
      if (rs.next()) {
        result = createVOFromRSet(rs);
      }
    } catch (SQLException e) {
      throw SqlUtility.sqlToSlmException(e);
    } finally {
      DBUtility.close(rs);
      DBUtility.close(stmt);
    }
    return result;
  }
  
  /**
   * Same as findCentralTool, but for type 2.
   */
  public VMManagerToolVO findLocalTool() throws SlmException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection conn = getConnection();
    VMManagerToolVO result = null;
    try {
      stmt = conn.prepareStatement(SQL_FIND_LOCAL);
      rs = stmt.executeQuery();
      if (rs.next()) {
        result = createVOFromRSet(rs);
      }
    } catch (SQLException e) {
      throw SqlUtility.sqlToSlmException(e);
    } finally {
      DBUtility.close(rs);
      DBUtility.close(stmt);
    }
    return result;
  }
  
  /**
   * Sets only this row's vmtool_type to 1. Other rows keep their type, and is_deleted is not
   * touched.
   */
  public void setCentral(long id) throws SlmException {
    PreparedStatement stmt = null;
    Connection conn = getConnection();
    try {
      stmt = conn.prepareStatement(SQL_SET_CENTRAL);
      DBUtility.setLong(stmt, 1, id);
      stmt.executeUpdate();
    } catch (SQLException e) {
      throw SqlUtility.sqlToSlmException(e);
    } finally {
      DBUtility.close(stmt);
    }
  }

  public int count() throws SlmException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int result;
    Connection conn = getConnection();
    try {
      stmt = conn.prepareStatement(SQL_COUNT);
      rs = stmt.executeQuery();
      // count(1) always yields exactly one row, so the cursor is moved onto it before the value is
      // read.
      DBUtility.forceNextResultSet(rs);
      result = DBUtility.getInteger(rs, 1);
    } catch (SQLException e) {
      throw SqlUtility.sqlToSlmException(e);
    } finally {
      DBUtility.close(rs);
      DBUtility.close(stmt);
    }
    return result;
  }

  /**
   * Every VO in the collection must be a VMManagerToolVO, or the cast throws ClassCastException.
   * One prepared statement is reused, executed once per VO.
   */
  @Override
  protected void doInsert(Connection con, Collection<PersistentVO> pVOs)
          throws SlmException {
    PreparedStatement stmtInsert = null;
    ResultSet rs = null;

    try {
      stmtInsert = con.prepareStatement(SQL_INSERT,
          PreparedStatement.RETURN_GENERATED_KEYS);
      for (PersistentVO vo : pVOs) {
        fillStatementFromVO(stmtInsert, (VMManagerToolVO) vo, false);
        stmtInsert.executeUpdate();
        // The key result set is read and closed on each pass. The finally block closes whatever rs
        // refers to last.
        rs = stmtInsert.getGeneratedKeys();
        DBUtility.forceNextResultSet(rs);
        // Writing the generated id back into the VO lets callers use it after insert, for example
        // with doUpdate or markDeleted.
        vo.setOid(rs.getLong(1));
        DBUtility.close(rs);
        LT.debug("inserted:" + vo);
      }
    } catch (SQLException e) {
      LT.error("doInsert", e);
      throw SqlUtility.sqlToSlmException(e);
    } finally {
      DBUtility.close(stmtInsert);
      DBUtility.close(rs);
    }
  }


  /**
   * Each VO is matched by its oid, which is bound as the last parameter. A VO whose oid matches no
   * row updates nothing and raises no error.
   */
  @Override
  protected void doUpdate(Connection con, Collection<PersistentVO> pVOs)
          throws SlmException {
    PreparedStatement stmt = null;
    try {
        stmt = con.prepareStatement(SQL_UPDATE);
        for (PersistentVO vo : pVOs) {
          fillStatementFromVO(stmt, (VMManagerToolVO) vo, true);
          stmt.executeUpdate();
        }
      } catch (SQLException e) {
        LT.error("doUpdate", e);
        throw SqlUtility.sqlToSlmException(e);
      } finally {
        DBUtility.close(stmt);
      }
  }

  /**
   * Returns null when no row has this oid, as the second log line reports.
   */
  @Override
  protected PersistentVO doLoad(Connection con, long oid)
      throws SlmException {
    LT.debug("VMManagerToolDAO", "doLoad", "(" + oid + ")");
    VMManagerToolVO piVO = (VMManagerToolVO)loadVO(SQL_LOAD, oid);
    LT.debug("VMManagerToolDAO", "doLoad", "Loaded object "
        + ((piVO == null) ? "object not found with this id" : piVO.toString()));
    return piVO;
  }

  /**
   * The id is the tool row's own id, not a computer id.
   */
  public void markDeleted(long toolId) throws SlmException {
    executeUpdate(SQL_MARK_DELETED, true, toolId);
  }

  public void markNotDeleted(long toolId) throws SlmException {
    executeUpdate(SQL_MARK_DELETED, false, toolId);
  }

  /**
   * The caller must have already moved the cursor onto a row. The method only reads the current
   * row and does not advance it.
   */
  protected VMManagerToolVO createVOFromRSet(ResultSet rs)
      throws SQLException {
    int i = 1; // sql index is 1 based
    VMManagerToolVO vo = new VMManagerToolVO();
    vo.setOid(DBUtility.getLong(rs, i++));
    vo.remoteComputerId = DBUtility.getLong(rs, i++);
    vo.computerId = DBUtility.getLong(rs, i++);
    vo.version = DBUtility.getOptString(rs, i++);
    vo.installDate = DBUtility.getGmtTimestamp(rs, i++);
    vo.uninstallDate = DBUtility.getGmtTimestamp(rs, i++);
    vo.deleted = DBUtility.getBoolean(rs, i++);
    // vmtool_type is only ever filled here, because the VO has no setter for it.
    vo.vmtool_type = DBUtility.getShort(rs, i++);
    return vo;
  }
  
  /**
   * withOID adds the oid as parameter 7, which is needed for SQL_UPDATE's where clause. It is
   * false for SQL_INSERT, which has six parameters.
   */
  private void fillStatementFromVO(PreparedStatement stmt,
      VMManagerToolVO vo, boolean withOID) throws SQLException {
    int i=1;
    DBUtility.setLong(stmt, i++, vo.getRemoteComputerId());
    DBUtility.setLong(stmt, i++, vo.getComputerId());
    DBUtility.setOptString(stmt, i++, vo.getVersion());
    DBUtility.setGmtTimestamp(stmt, i++, vo.getInstallDate());
    DBUtility.setGmtTimestamp(stmt, i++, vo.getUninstallDate());
    DBUtility.setBoolean(stmt, i++, vo.isDeleted());
    if (withOID) {
      DBUtility.setLong(stmt, i++, vo.getOid());
    }
  }

  
  /**
   * Value object for one row. deleted starts false and vmtool_type starts at 0 until a row is
   * loaded into it.
   */
  public static class VMManagerToolVO extends PersistentVO {
    private long remoteComputerId;
    private long computerId;
    private String version;
    private Timestamp installDate;
    private Timestamp uninstallDate;
    private boolean deleted = false;
    private short vmtool_type = 0;
    
    /**
     * @return the remoteComputerId
     */
    public long getRemoteComputerId() {
      return remoteComputerId;
    }
    /**
     * @param remoteComputerId the remoteComputerId to set
     */
    public void setRemoteComputerId(long remoteComputerId) {
      this.remoteComputerId = remoteComputerId;
    }
    /**
     * @return the computerId
     */
    public long getComputerId() {
      return computerId;
    }
    /**
     * @param computerId the computerId to set
     */
    public void setComputerId(long computerId) {
      this.computerId = computerId;
    }
    /**
     * @return the version
     */
    public String getVersion() {
      return version;
    }
    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
      this.version = version;
    }
    /**
     * @return the installDate
     */
    public Timestamp getInstallDate() {
      return installDate;
    }
    /**
     * @param installDate the installDate to set
     */
    public void setInstallDate(Timestamp installDate) {
      this.installDate = installDate;
    }
    /**
     * @return the uninstallDate
     */
    public Timestamp getUninstallDate() {
      return uninstallDate;
    }
    /**
     * @param uninstallDate the uninstallDate to set
     */
    public void setUninstallDate(Timestamp uninstallDate) {
      this.uninstallDate = uninstallDate;
    }
    /**
     * @return the deleted
     */
    public boolean isDeleted() {
      return deleted;
    }
    /**
     * @param deleted the deleted to set
     */
    public void setDeleted(boolean deleted) {
      this.deleted = deleted;
    }
    /**
     * @return the vmtool_type
     */
    public short getVmToolType() {
      return vmtool_type;
    }
    
    /**
     * Leaves out remoteComputerId, the oid and vmtool_type, so debug logs of inserts and loads
     * don't show them.
     */
    @Override
    public String toString() {
      return "VMManagerToolVO ["
          + "computerId=" + computerId
          + ", version=" + version
          + ", installDate=" + installDate
          + ", uninstallDate=" + uninstallDate
          + ", deleted=" + deleted
          + "]";
    }
    
  }

}
