/*
 * Keeps per-node overrides of PVU per core and Oracle core factor in one table, with one row per
 * node id. The read methods map each row to a NodeCustomVo. save upserts through a MERGE whose
 * source row is written to suit the database. delete removes a row by id. updatePvuPerCore chains
 * find, save and delete. It removes a node's row when no PVU is given and the factor is unset or
 * the default; otherwise it changes only the PVU and keeps the stored factor.
 */
package com.ibm.license.mgmt.dao.hwinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NodeCustomDAO extends DAO {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = NodeCustomDAO.class.getName();

	private static final String TABLE_NAME = "adm.node_custom";

	/**
	 * updatePvuPerCore treats a factor equal to this value like an unset factor when deciding
	 * whether to delete a row.
	 */
	public static final int DEFAULT_ORACLE_CORE_FACTOR = 50;

	/**
	 * Column order is id, PVU, factor; the positional reads in selectAll and find depend on it.
	 */
	private static final String ALL = "id,pvu_per_core, oracle_core_factor ";

	private static final String SQL_SELECT_ALL = " select " + ALL + "from "  + TABLE_NAME;

	private static final String SQL_SELECT = " select " + ALL + " from " + TABLE_NAME + " where id = ? ";

	/**
	 * The USING source is a single row holding the bound id. DB2 needs a FROM on sysibm.sysdummy1,
	 * while the other form selects the value directly. semicolonForMSSQL supplies the statement
	 * ending, since SQL Server requires MERGE to end with a semicolon. Placeholders: 1 is the id,
	 * 2 and 3 are the update values, 4 to 6 are the insert values.
	 */
	private static final String SQL_MERGE = " merge into " + TABLE_NAME + " nc " 
			+ " using  ( " 
			+ ((isDB2()) ? "\tselect ? as id from sysibm.sysdummy1 " : "    select ? as id ")
			+ " ) as tmp on tmp.id = nc.id "
            + " when matched then update set nc.pvu_per_core = ? , nc.oracle_core_factor = ? "
            + " when not matched then insert (id,pvu_per_core,oracle_core_factor) values (?,?,?) " + semicolonForMSSQL();

	private static final String SQL_DELETE = " delete from " + TABLE_NAME + " where id = ? ";

	public List<NodeCustomVo> selectAll() throws SlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<NodeCustomVo> result = new ArrayList<NodeCustomVo>();
		try {
			stmt = getConnection().prepareStatement(SQL_SELECT_ALL);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// i restarts for each row, so every row reads columns 1 to 3.
				int i = 1;
				result.add(new NodeCustomVo(DBUtility.getLong(rs, i++), DBUtility.getOptInteger(rs, i++),
						DBUtility.getOptInteger(rs, i++)));
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "selectAll", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		return result;
	}

	public void save(NodeCustomVo node) throws SlmException {
		PreparedStatement stmt = null;
		try {
			stmt = getConnection().prepareStatement(SQL_MERGE);
			// The update and insert branches have separate placeholders, so the id, PVU and factor
			// are each bound twice, in the MERGE's order. Placeholder 1 (the id) is only used to
			// match.
			int i = 1;

            DBUtility.setLong(stmt, i++, node.getId());
            DBUtility.setOptInteger(stmt, i++, node.getPvuPerCore());
            DBUtility.setOptInteger(stmt, i++, node.getOracleCoreFactor());

            // Insert branch: this binds placeholders 4 to 6, repeating the three values for a node
            // that has no row yet.
            DBUtility.setLong(stmt, i++, node.getId());
            DBUtility.setOptInteger(stmt, i++, node.getPvuPerCore());
            DBUtility.setOptInteger(stmt, i++, node.getOracleCoreFactor());

			stmt.execute();
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "save", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/**
	 * Returns null when the node has no row. Only the first matching row is read.
	 */
	public NodeCustomVo find(long id) throws SlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		NodeCustomVo result = null;
		try {
			stmt = getConnection().prepareStatement(SQL_SELECT);
			DBUtility.setLong(stmt, 1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int i = 1;
				result = new NodeCustomVo(DBUtility.getLong(rs, i++), DBUtility.getOptInteger(rs, i++),
						DBUtility.getOptInteger(rs, i++));
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "find", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		return result;
	}

	/**
	 * Deleting an id that has no row changes nothing and raises no error.
	 */
	public void delete(long id) throws SlmException {
		PreparedStatement stmt = null;
		try {
			stmt = getConnection().prepareStatement(SQL_DELETE);
			int i = 1;
			DBUtility.setLong(stmt, i++, id);
			stmt.execute();
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "delete", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

    /**
     * Updates PVU per core for given node.
     * Other columns are not affected.
     * @param nodeId node id
     * @param newPvu new PVU value, the null value removes the custom PVU
     * @throws SlmException
     */
    public void updatePvuPerCore(long nodeId, Integer newPvu) throws SlmException {
        // Null here means the node has no custom row.
        NodeCustomVo node = find(nodeId);
        // A new row is built only when there is a PVU to store. With no row and a null PVU, node
        // stays null and the branch below runs a delete that matches nothing.
        if (node == null && newPvu != null) {
            node = new NodeCustomVo(nodeId, newPvu, null);
        }

        // if node doesn't need to be kept then just delete it.
        if ((node == null || node.getOracleCoreFactor() == null || node.getOracleCoreFactor() == DEFAULT_ORACLE_CORE_FACTOR) && newPvu == null) {
            delete(nodeId);
        } else {
            // otherwise just update PVU per core
            node.setPvuPerCore(newPvu);
            save(node);
        }
    }

	/**
	 * Mutable holder for one row. Its nullable Integer fields are passed to and read from the PVU
	 * and factor columns.
	 */
	public static class NodeCustomVo {
        private Long id;
        private Integer pvuPerCore;
        private Integer oracleCoreFactor;
        /**
         * @param id
         * @param pvuPerCore
         * @param oracleCoreFactor
         */
        public NodeCustomVo(Long id, Integer pvuPerCore, Integer oracleCoreFactor) {
            super();
            this.id = id;
            this.pvuPerCore = pvuPerCore;
            this.oracleCoreFactor = oracleCoreFactor;
        }
        /**
         * @return the id
         */
        public Long getId() {
            return id;
        }
        /**
         * @param id the id to set
         */
        public void setId(Long id) {
            this.id = id;
        }
        /**
         * @return the pvuPerCore
         */
        public Integer getPvuPerCore() {
            return pvuPerCore;
        }
        /**
         * @param pvuPerCore the pvuPerCore to set
         */
        public void setPvuPerCore(Integer pvuPerCore) {
            this.pvuPerCore = pvuPerCore;
        }
        /**
         * @return the oracleCoreFactor
         */
        public Integer getOracleCoreFactor() {
            return oracleCoreFactor;
        }
        /**
         * @param oracleCoreFactor the oracleCoreFactor to set
         */
        public void setOracleCoreFactor(Integer oracleCoreFactor) {
            this.oracleCoreFactor = oracleCoreFactor;
        }

        @Override
        public String toString() {
            return "NodeCustomVo [id=" + id + ", pvuPerCore=" + pvuPerCore + ", oracleCoreFactor=" + oracleCoreFactor
                    + "]";
        }
	}
}
