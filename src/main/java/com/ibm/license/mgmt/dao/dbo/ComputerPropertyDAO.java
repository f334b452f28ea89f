/*
 * Reads and writes property values attached to one computer in dbo.computer_property_values.
 * findAllComputerProperties loads a computer's values keyed by property id, while each value
 * object also carries the row's own id, which updateAll uses to address rows. insertAll and
 * updateAll each prepare one statement, queue one batch entry per value object and send the batch
 * once after the loop. Any SQLException is logged with the method name and rethrown as
 * SlmException.
 */
package com.ibm.license.mgmt.dao.dbo;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComputerPropertyDAO extends DAO {
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String SQL_FIND_ALL_BY_COMPUTER_ID = // --
		"select id, computer_property_id, value from dbo.computer_property_values where computer_id = ?";

	private static final String SQL_INSERT = // --
		"insert into dbo.computer_property_values (computer_id, computer_property_id, value) values (?,?,?)";

	private static final String SQL_UPDATE = // --
		"update dbo.computer_property_values set value = ? where id = ?";

	/**
	 * Every inserted row gets the same computerId argument; the value object's own id is not used,
	 * since the table assigns it.
	 */
	public void insertAll(Long computerId, List<ComputerPropertyVO> toInsert) throws SlmException {
		PreparedStatement stmt = null;

		try {
			stmt = getConnection().prepareStatement(SQL_INSERT);
			for (ComputerPropertyVO vo : toInsert) {
				DBUtility.setLong(stmt, 1, computerId);
				DBUtility.setLong(stmt, 2, vo.getComputerPropertyId());
				DBUtility.setString(stmt, 3, vo.getValue());

				// Rows are only queued here; nothing reaches the database until sendBatchUpdate
				// after the loop.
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
	 * Each value object must carry the row id read by findAllComputerProperties, because the
	 * update matches on id alone.
	 */
	public void updateAll(List<ComputerPropertyVO> toUpdate) throws SlmException {
		PreparedStatement stmt = null;

		try {
			stmt = getConnection().prepareStatement(SQL_UPDATE);
			for (ComputerPropertyVO vo : toUpdate) {
				DBUtility.setString(stmt, 1, vo.getValue());
				// Only value is written; computerPropertyId in the object is ignored, so a row
				// cannot be moved to another property this way.
				DBUtility.setLong(stmt, 2, vo.getId());

				DBUtility.addBatchUpdate(stmt);
			}

			DBUtility.sendBatchUpdate(stmt);
		} catch (SQLException e) {
			LT.error(ComputerPropertyDAO.class.getSimpleName(), "updateAll", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	public Map<Long, ComputerPropertyVO> findAllComputerProperties(Long computerId) throws SlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, ComputerPropertyVO> result = new HashMap<>();
		try {
			stmt = getConnection().prepareStatement(SQL_FIND_ALL_BY_COMPUTER_ID);
			DBUtility.setLong(stmt, 1, computerId);

			rs = stmt.executeQuery();
			int i = 1;
			while (rs.next()) {
				// i is reset for every row, so columns are read as 1 = id, 2 =
				// computer_property_id, 3 = value.
				i = 1;
				ComputerPropertyVO vo = new ComputerPropertyVO();
				vo.setId(DBUtility.getLong(rs, i++));

				Long computerPropertyId = DBUtility.getLong(rs, i++);
				vo.setComputerPropertyId(computerPropertyId);
				vo.setValue(DBUtility.getString(rs, i++));

				// The map is keyed by property id, not row id; if a computer has two rows for one
				// property, the row read later replaces the earlier one.
				result.put(computerPropertyId, vo);
			}

		} catch (SQLException e) {
			LT.error(ComputerPropertyDAO.class.getSimpleName(), "findAllComputerProperties", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		return result;
	}



	/**
	 * Holder for one property value row; id and computerPropertyId are null until set, as new
	 * objects for insertAll may leave id unset.
	 */
	public static class ComputerPropertyVO {
		Long id;
		Long computerPropertyId;
		String value;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public Long getComputerPropertyId() {
			return computerPropertyId;
		}

		public void setComputerPropertyId(Long computerPropertyId) {
			this.computerPropertyId = computerPropertyId;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return "ComputerPropertyVO [id=" + id + ", computerPropertyId=" + computerPropertyId + ", value=" + value + "]";
		}
	}
}
