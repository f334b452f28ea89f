/*
 * Reads the bookkeeping of catalog imports from the catalog_updates tables and fills in missing
 * root GUIDs on persistent components. The four getters share one pattern: prepare a fixed query
 * on the DAO's connection, read at most the first row, then close the statement and result set in
 * finally. fillRootGUIDForNewCustomOrISOCOmponents runs one MERGE twice, with a different
 * is_component value substituted each time, and turns any SQLException into an SlmException.
 */
package com.ibm.license.mgmt.dao.catalog;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class CatalogDAO extends DAO {

	// These value indicate type of catalog update
	// There are other values too, but for now we care only about these
	private static final int CHARGE_UNITS_ONLY = 2;
	/**
	 * Type 1 filters the catalog timestamp and version queries; type 2 (above) filters the
	 * charge-unit timestamp query.
	 */
	private static final int CANONICAL_2_CATALOG = 1;

	/**
	 * Replaced by "1" or "0" in fillRootGUIDForNewCustomOrISOCOmponents to pick which title
	 * releases (str.is_component) may supply a root GUID.
	 */
	private static final String QUERY_PLACEHOLDER = "%QUERY_PLACEHOLDER%";

	/**
	 * Only rows with status = 1 count; when none match, max() still yields one row whose value is
	 * NULL.
	 */
	private static final String SQL_GET_LAST_IMPORTED_CHARGE_UNIT_TIMESTAMP =
		" select max(imported_at) from sam.catalog_updates " +
		" where status = 1 " +
		"   and type = "+ CHARGE_UNITS_ONLY
		;
	private static final String SQL_GET_LAST_IMPORTED_CATALOG_TIMESTAMP =
		" select max(imported_at) from sam.catalog_updates " +
		" where status = 1 " +
		"   and type = "+ CANONICAL_2_CATALOG
		;

	/**
	 * Unlike the other timestamp queries, this reads the ibm schema and accepts types 1, 2 and 3
	 * together.
	 */
	private static final String SQL_GET_LAST_IMPORTED_IBM_CATALOG_TIMESTAMP =
		" select max(imported_at) from ibm.catalog_updates " +
		" where status = 1 " +
		"   and type in (1,2,3) "
		;

	/**
	 * The subquery finds the latest imported_at of successful type-1 updates; if several rows
	 * share that timestamp, more than one row returns and the getter reads only the first.
	 */
	private static final String SQL_GET_LAST_IMPORTED_CATALOG_VERSION =
		" select version, last_modification from sam.catalog_updates " +
		" where status = 1" +
		"  and type = "+ CANONICAL_2_CATALOG+
		" and imported_at = ( select max(imported_at) from sam.catalog_updates " +
		" where status = 1 " +
		"   and type = "+ CANONICAL_2_CATALOG+
		")";

	/**
	 * Per component, the inner select ranks its linked title versions by software_title_guid
	 * descending and keeps nr = 1, so the highest GUID wins when a component belongs to several
	 * titles; only non-deleted components whose root_guid is still null are candidates.
	 */
	private static final String SQL_FILL_COMPONENT_ROOT_GUIDS =
		" merge into sam.software_components_persistent t using (" +
		"   	select " +
		"  		t.id, " +
		"  		t.root_guid " +
		"  	from (" +
		" 		select" +
		" 		  scp.id," +
		" 		  stv.software_title_guid as root_guid," +
		" 		  row_number() over (partition by scp.id order by stv.software_title_guid desc) as nr" +
		" 		from sam.software_components_persistent scp" +
		" 		join sam.software_relationships sr on sr.sink_guid = scp.guid" +
		" 		join sam.software_title_releases str on str.guid = sr.source_guid and str.is_component = "+ QUERY_PLACEHOLDER +
		"		join sam.software_title_versions stv on stv.id = str.software_title_version_id" +
		" 		where scp.deleted = 0 and scp.root_guid is null" +
		" 	) as t where nr = 1 " +
		" ) as tmp on " +
		"	t.id = tmp.id " +
		" when matched and " +
		"	t.root_guid is null or t.root_guid <> tmp.root_guid " +
		" then " +
		"	update set t.root_guid = tmp.root_guid "
		+ semicolonForMSSQL()
		;

	/**
	 * When importing a new catalog into the system, some components may have their root_guid null.
	 * There is a slight chance that a component is defined by 2 or more titles, but we will just
	 * fetch the first one.
	 */
	public void fillRootGUIDForNewCustomOrISOCOmponents() throws SlmException{
		// Order matters: catalog releases (is_component = 1) run first, and because the inner
		// select skips components whose root_guid is already set, the second pass (0) only fills
		// components the first pass left null.
		try {
			// first for components in catalog
			DBUtility.executeStatement(getConnection(), SQL_FILL_COMPONENT_ROOT_GUIDS.replace(QUERY_PLACEHOLDER, "1"));

			// then for custom or ISO components
			DBUtility.executeStatement(getConnection(), SQL_FILL_COMPONENT_ROOT_GUIDS.replace(QUERY_PLACEHOLDER, "0"));
		} catch (SQLException e) {
			// Both passes share one try, so a failure in the first pass skips the second.
			throw SqlUtility.sqlToSlmException(e);
		}
	}

	/**
	 * Returns null only when the result set has no row; otherwise the value comes from
	 * DBUtility.getGmtTimestamp for column 1, including the NULL case when no successful
	 * charge-unit import exists.
	 */
	public Timestamp getLastImportedChargeUnitsTimestamp() throws SlmException{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp result = null;

		try {
			con = getConnection();

			stmt = con.prepareStatement(SQL_GET_LAST_IMPORTED_CHARGE_UNIT_TIMESTAMP);

			rs = stmt.executeQuery();

			if(rs.next()){
				result = DBUtility.getGmtTimestamp(rs, 1);
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		return result;
	}

	public Timestamp getLastImportedCatalogTimestamp() throws SlmException{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp result = null;

		try {
			con = getConnection();

			stmt = con.prepareStatement(SQL_GET_LAST_IMPORTED_CATALOG_TIMESTAMP);

			rs = stmt.executeQuery();

			if(rs.next()){
				result = DBUtility.getGmtTimestamp(rs, 1);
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
	 * Same pattern as the other timestamp getters, but over ibm.catalog_updates.
	 */
	public Timestamp getLastImportedIBMCatalogTimestamp() throws SlmException{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp result = null;

		try {
			con = getConnection();

			stmt = con.prepareStatement(SQL_GET_LAST_IMPORTED_IBM_CATALOG_TIMESTAMP);

			rs = stmt.executeQuery();

			if(rs.next()){
				result = DBUtility.getGmtTimestamp(rs, 1);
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
	 * Never returns null: when no row is found the returned holder keeps both fields null; both
	 * columns are read as strings.
	 */
	public CatalogVersionDisplayText getLastImportedCatalogVersion() throws SlmException{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		CatalogVersionDisplayText result = new CatalogVersionDisplayText();

		try {
			con = getConnection();

			stmt = con.prepareStatement(SQL_GET_LAST_IMPORTED_CATALOG_VERSION);

			rs = stmt.executeQuery();

			if(rs.next()){
				result.setVersion(DBUtility.getString(rs, 1));
				result.setLastModification(DBUtility.getString(rs, 2));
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
	 * Inner (non-static) class, so each instance is tied to an enclosing CatalogDAO; it only
	 * carries the two strings from getLastImportedCatalogVersion.
	 */
	public class CatalogVersionDisplayText{
		private String version;
		private String lastModification;
		public String getVersion() {
			return version;
		}
		public void setVersion(String version) {
			this.version = version;
		}
		public String getLastModification() {
			return lastModification;
		}
		public void setLastModification(String lastModification) {
			this.lastModification = lastModification;
		}
	}
}
