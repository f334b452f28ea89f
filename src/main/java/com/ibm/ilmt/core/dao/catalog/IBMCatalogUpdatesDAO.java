package com.ibm.ilmt.core.dao.catalog;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * The files of the IBM catalog uploaded for import (ibm.catalog_updates): each row names the file
 * (path), its type and version, and once it is imported the time (imported_at) and the outcome
 * (status 1 success, 0 failure). A file whose status is not set yet waits for its import. Of each
 * type only the latest uploaded file (highest id) is imported.
 */
public class IBMCatalogUpdatesDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String TABLE_NAME = "ibm.catalog_updates";

	/** type of the product bundles file of the catalog (product_bundles.csv) */
	public static final int TYPE_PRODUCT_BUNDLES = 4;

	/** type of the FlexPoint bundles file of the catalog */
	public static final int TYPE_FLEXPOINT_BUNDLES = 5;

	/**
	 * The query is limited to one row, and with "order by id desc" that row is the highest id of
	 * the type. It is returned whatever its status, so an older pending file of the same type is
	 * never returned.
	 */
	private static final String SQL_GET_LATEST_OF_TYPE = "select " + getTopRows(1) + " id, path, version, status from "
			+ TABLE_NAME + " where type = ? order by id desc " + fetchFirstRows(1);

	private static final String SQL_UPDATE_STATUS = "update " + TABLE_NAME + " set status = ?, imported_at = ? where id = ?";

	/**
	 * Outcome of the import of a file.
	 */
	public enum Status {
		/**
		 * These values are what is stored in status. A pending file has a null status, which is
		 * not one of these values.
		 */
		FAIL((short) 0),
		SUCCESS((short) 1);

		private final short value;

		private Status(short value) {
			this.value = value;
		}
	}

	/**
	 * An uploaded catalog file.
	 */
	public static class IBMCatalogVO {

		private final Long id;
		private final String path;
		private final String version;
		private final boolean importPending;

		IBMCatalogVO(Long id, String path, String version, boolean importPending) {
			this.id = id;
			this.path = path;
			this.version = version;
			this.importPending = importPending;
		}

		public Long getId() {
			return id;
		}

		public String getPath() {
			return path;
		}

		public String getVersion() {
			return version;
		}

		/** @return whether the file has not been imported yet */
		public boolean isImportPending() {
			return importPending;
		}
	}

	/**
	 * @return the latest uploaded product bundles file, null when none was uploaded
	 */
	public IBMCatalogVO getLatestProductBundlesFile() throws IBMSlmException, SlmException {
		return getLatestOfType(TYPE_PRODUCT_BUNDLES);
	}

	/**
	 * @return the latest uploaded FlexPoint bundles file, null when none was uploaded
	 */
	public IBMCatalogVO getLatestFlexpointBundlesFile() throws IBMSlmException, SlmException {
		return getLatestOfType(TYPE_FLEXPOINT_BUNDLES);
	}

	/**
	 * Records the outcome of the import of the file.
	 */
	public void updateStatus(Long id, Date importTime, Status status) throws IBMSlmException, SlmException {
		try (PreparedStatement stmt = getConnection().prepareStatement(SQL_UPDATE_STATUS)) {
			// The status must not be null, since its value is read here.
			DBUtility.setShort(stmt, 1, status.value);
			DBUtility.setGmtTimestamp(stmt, 2, importTime);
			DBUtility.setLong(stmt, 3, id);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw SqlUtility.sqlToIBMSlmException(e);
		}
	}

	/**
	 * Only the newest row of the type is read. Only that row's status decides pending, and a
	 * failed import (0) counts as done.
	 */
	private IBMCatalogVO getLatestOfType(int type) throws IBMSlmException, SlmException {
		try (PreparedStatement stmt = getConnection().prepareStatement(SQL_GET_LATEST_OF_TYPE)) {
			DBUtility.setInteger(stmt, 1, type);
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				// A null status means pending. Path and version may be null.
				return new IBMCatalogVO(DBUtility.getLong(rs, 1), DBUtility.getOptString(rs, 2),
						DBUtility.getOptString(rs, 3), DBUtility.getOptShort(rs, 4) == null);
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToIBMSlmException(e);
		}
	}
}
