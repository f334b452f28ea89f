package com.ibm.ilmt.core.dao.flexpoint;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;

/**
 * The products that stand for the bundles of the catalog's bundle files (FlexPoint bundles, product
 * bundles): before the bundles (ibm.bundles) and their details (ibm.flexpoint_bundles_details) are
 * stored, each bundle must be a product (software title) of the catalog with the bundle's GUID.
 */
public class FlexpointBundlesDetailDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = FlexpointBundlesDetailDAO.class.getName();

	private static final String SOFTWARE_TITLES_VIEW = "forlmt.software_titles_v";

	/** the publisher of the bundles */
	private static final String IBM_PUBLISHER_NAME = "IBM";

	/**
	 * When several publishers are named IBM, the lowest id wins. When there are none, products are
	 * inserted with a null publisher.
	 */
	private static final String SQL_GET_IBM_PUBLISHER = "select " + getTopRows(1) + " id from forlmt.publishers_v "
			+ " where name = ? order by id " + fetchFirstRows(1);

	/**
	 * GUIDs are compared case-insensitively, so a product whose GUID differs only in case is
	 * renamed rather than duplicated. Every matching product is renamed.
	 */
	private static final String SQL_RENAME_PRODUCT = "update " + SOFTWARE_TITLES_VIEW
			+ " set name = ?, edited_at = ? where lower(guid) = lower(?)";

	/**
	 * New products are always non-component IBM products, and their creation and edit times are
	 * both the import time.
	 */
	private static final String SQL_INSERT_PRODUCT = "insert into " + SOFTWARE_TITLES_VIEW
			+ " (guid, name, publisher_id, is_component, is_ibm, created_at, edited_at) values (?, ?, ?, 0, 1, ?, ?)";

	/**
	 * Makes each bundle a product of the catalog: a product with the bundle's GUID takes the
	 * bundle's name, a bundle without product gets a new IBM product.
	 *
	 * @param importTime time of the import, the creation or edit time of the products
	 * @param bundles names of the bundles by GUID
	 */
	public void createProductsBasedOnTemp(Timestamp importTime, Map<String, String> bundles)
			throws IBMSlmException, SlmException {
		final String METHOD = "createProductsBasedOnTemp";
		// An empty map returns before any connection, statement or publisher lookup is made.
		if (bundles.isEmpty()) {
			return;
		}
		Connection con = getConnection();
		// Both statements are prepared once and reused for every bundle; all their parameters are
		// set again on each pass.
		try (PreparedStatement rename = con.prepareStatement(SQL_RENAME_PRODUCT);
				PreparedStatement insert = con.prepareStatement(SQL_INSERT_PRODUCT)) {
			// The publisher is looked up once per call, not per bundle.
			Long publisherId = getIbmPublisherId(con);
			int created = 0;
			for (Map.Entry<String, String> bundle : bundles.entrySet()) {
				DBUtility.setString(rename, 1, bundle.getValue());
				DBUtility.setGmtTimestamp(rename, 2, importTime);
				DBUtility.setString(rename, 3, bundle.getKey());
				// The rename is tried first, and an insert happens only when no row was renamed.
				// So "created" counts inserts, and the log counts every other bundle as renamed.
				if (rename.executeUpdate() > 0) {
					continue;
				}
				DBUtility.setString(insert, 1, bundle.getKey());
				DBUtility.setString(insert, 2, bundle.getValue());
				// A missing publisher is bound as a typed SQL NULL.
				if (publisherId == null) {
					insert.setNull(3, Types.BIGINT);
				} else {
					DBUtility.setLong(insert, 3, publisherId);
				}
				DBUtility.setGmtTimestamp(insert, 4, importTime);
				DBUtility.setGmtTimestamp(insert, 5, importTime);
				insert.executeUpdate();
				created++;
			}
			LT.debug(CLASSNAME, METHOD, created + " product(s) created and " + (bundles.size() - created)
					+ " renamed for " + bundles.size() + " bundle(s)");
		} catch (SQLException e) {
			LT.error(CLASSNAME, METHOD, e.getLocalizedMessage());
			throw SqlUtility.sqlToIBMSlmException(e);
		}
	}

	private static Long getIbmPublisherId(Connection con) throws SQLException {
		try (PreparedStatement stmt = con.prepareStatement(SQL_GET_IBM_PUBLISHER)) {
			DBUtility.setString(stmt, 1, IBM_PUBLISHER_NAME);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? DBUtility.getOptLong(rs, 1) : null;
			}
		}
	}
}
