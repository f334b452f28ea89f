/*
 * Reads, deletes and batch-inserts part-number rows in adm.part_numbers, keyed by a product id and
 * metric id pair. It also derives one metric per computer group and release from the matched part
 * numbers in the sam schema. Each public method takes a connection from the inherited
 * getConnection, runs one prepared statement, closes its statement and any result set in finally,
 * and turns an SQLException into an SlmException through SqlUtility. Inserts go through the
 * inherited doInsert hook, which accepts only PartNumberRawVO instances. ReleaseWithMetricVO
 * carries the per-group results and compares by release and metric.
 */
package com.ibm.license.mgmt.dao.catalog;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PartNumberDAO extends DAO {
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Base query for a product and metric pair; the custom-only variant appends an is_custom
	 * filter, so the text must end with a condition that accepts a trailing and-clause.
	 */
	private static final String SQL_GET_PART_NUMBERS_FOR_PRODUCT_WITH_METRIC = "select " +
			" part_number from " +
			" adm.part_numbers " +
			" where " +
			" product_id = ? and metric_id = ? ";
	
	private static final String SQL_DELETE_PART_NUMBERS_FOR_PRODUCT_WITH_METRIC = "delete " +
			" adm.part_numbers " +
			" where " +
			" product_id = ? and metric_id = ? ";
	
	/**
	 * Keeps one metric per computer group and release: row_number restarts for each pair, sorts
	 * rows with a higher is_default first and then the lowest metric_id, and only rank 1 survives.
	 * For example, a release in group 5 entitled under metric 3 and under default metric 8 yields
	 * metric 8; if neither is default it yields 3. Only entitled matches count, and the two listed
	 * metric ids are left out.
	 */
	private static final String SQL_GET_RELEASES_WITH_METRIC_FOR_COMPUTER_GROUPS_WITH_CURRENT_PART_NUMBERS = "select distinct " + 
			"\ttmp.computer_group_id, " + 
			"\ttmp.release_id, " + 
			"\ttmp.metric_id " + 
			"from ( " + 
			"\tselect " + 
			"\t\tpnm.computer_group_id, " + 
			"\t\tstr.id as release_id, " + 
			"\t\tpnm.metric_id, " + 
			"\t\trow_number() over (partition by pnm.computer_group_id, str.id order by pm.is_default desc, pnm.metric_id asc) as rownumber " + 	
			"\tfrom sam.part_numbers_matched pnm " + 
			"\tjoin sam.software_title_versions stv on stv.software_title_id = pnm.product_id " + 
			"\tjoin sam.software_title_releases str on str.software_title_version_id = stv.id " + 
			"\tjoin sam.products_metrics pm on pnm.product_id = pm.product_id and pnm.metric_id = pm.metric_id " +
			"\twhere pnm.is_entitled = 1 and pnm.metric_id not in (-12022, -9481) " + 
			") as tmp where tmp.rownumber = 1 ";
	
	private static final String SQL_INSERT = "insert into adm.part_numbers(product_id, metric_id, part_number, is_custom) " +
			"values(?,?,?,?)";
	
	
	private static final String SQL_EXISTS = "select part_number from adm.part_numbers where part_number = ?";
	
	/**
	 * Adds one to each part number's length, so the total equals all part numbers joined with a
	 * one-character separator after each; part numbers AB12 and XYZ give 5 + 4 = 9. The name of
	 * the length function is chosen by isDB2() when the class loads.
	 */
	private static final String SQL_PART_NUMBERS_LENGTH_PM = "select sum(" +
			(isDB2() ? "length" : "len") + "(part_number) + 1) " +
			"from adm.part_numbers " +
			"where product_id = ? and metric_id = ?";
	
	
	/**
	 * Returns the distinct part numbers for the product and metric pair, limited to is_custom = 1
	 * rows when onlyCustom is true; an empty set means no row matched.
	 */
	public Set<String> getPartNumbersForProductWithMetric(long productId, short metricId, boolean onlyCustom) throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Set<String> products = new HashSet<String>();
		try {
			con = getConnection();
			String query = SQL_GET_PART_NUMBERS_FOR_PRODUCT_WITH_METRIC;
			if (onlyCustom){
				query += " and is_custom = 1";
			}
			stmt = con.prepareStatement(query);
			DBUtility.setLong(stmt, 1, productId);
			DBUtility.setShort(stmt, 2, metricId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				products.add(DBUtility.getString(rs,1));
			}		
		} catch (SQLException e) {
			// DB exception => rethrow as SlmException
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		return products;
	}
	
	
	public Set<String> getPartNumbersForProductWithMetric(long productId, short metricId) throws SlmException {
		return getPartNumbersForProductWithMetric(productId, metricId, false);
	}
	
	public Set<String> getCustomPartNumbersForProductWithMetric(long productId, short metricId) throws SlmException {
		return getPartNumbersForProductWithMetric(productId, metricId, true);
	}
	
	
	/**
	 * Gets computer group id, release id and metric id (one per computer group/release), from products matched by part numbers 
	 * @return releases with metrics for computer groups - map:
	 * key - computer group id
	 * value - list of releases, each with its metric id
	 * @throws SlmException
	 */
	public Map<Long, List<ReleaseWithMetricVO>> /* Computer group -> release metric */ getReleaseWithMetricForComputerGroupsWithCurrentPartNumbers()
 			throws SlmException {
		Connection con = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, List<ReleaseWithMetricVO>>  result = new HashMap<Long, List<ReleaseWithMetricVO>>();
		try {
			stmt = con.prepareStatement(SQL_GET_RELEASES_WITH_METRIC_FOR_COMPUTER_GROUPS_WITH_CURRENT_PART_NUMBERS);
			rs = stmt.executeQuery();
			while (rs.next()){
				int i = 1;
				Long computerGroupId = DBUtility.getLong(rs, i++);
				Long releaseId = DBUtility.getLong(rs, i++);
				Short metricId = DBUtility.getShort(rs, i++);
				// Groups rows by computer group, creating each list the first time its group
				// appears; because the query keeps one row per group and release, a list holds
				// each release once.
				List<ReleaseWithMetricVO> releasesWithMetricsList = result.get(computerGroupId);
				if (releasesWithMetricsList == null) {
					releasesWithMetricsList = new LinkedList<ReleaseWithMetricVO>();
					result.put(computerGroupId, releasesWithMetricsList);
				}
				ReleaseWithMetricVO vo = new ReleaseWithMetricVO(releaseId, metricId);
				releasesWithMetricsList.add(vo);
			}
		
		} catch (SQLException e) {
			// DB exception => rethrow as SlmException
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		return result;
	}
	
	/**
	 * Removes every row for the product and metric pair, or only its custom rows when onlyCustom
	 * is true; matching no rows is not an error.
	 */
	public void deletePartNumbersForProductMetric(long productId, short metricId, boolean onlyCustom) throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = getConnection();
			String query = SQL_DELETE_PART_NUMBERS_FOR_PRODUCT_WITH_METRIC;
			if (onlyCustom){
				query += " and is_custom = 1";
			}
			stmt = con.prepareStatement(query);
			DBUtility.setLong(stmt, 1, productId);
			DBUtility.setShort(stmt, 2, metricId);
			stmt.executeUpdate();
		} catch (SQLException e) {
			// DB exception => rethrow as SlmException
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	
	/**
	 * Checks if a part number exists in the catalog
	 * @param partNumber Part number
	 * @return true if partNumber is in catalog, false otherwise
	 * @throws SlmException
	 */	
	public boolean exists(String partNumber) throws SlmException{
		boolean result = false;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_EXISTS);
			stmt.setString(1,partNumber);
			rs = stmt.executeQuery();
			// Any returned row means the part number is present; the same part number under
			// several products gives the same answer.
			if (rs.next()){
				result = true;
			}		
		} catch (SQLException e) {
			// DB exception => rethrow as SlmException
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		return result;
	}
	
	
	/**
	 * Calculates the length of all part number matched to productId - metricId
	 * @param productId
	 * @param metricId
	 * @return the length, or 0 if there are no PN matched to the product id - metric id pair
	 * @throws SlmException
	 */
	public long getAllPartNumbersLength(long productId, short metricId) throws SlmException{
		long result = 0;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_PART_NUMBERS_LENGTH_PM);
			DBUtility.setLong(stmt, 1, productId);
			DBUtility.setShort(stmt, 2, metricId);
			rs = stmt.executeQuery();
			// A sum with no group by returns a single row, so this branch reads that one total.
			if (rs.next()){
				result = DBUtility.getLong(rs, 1);
			}		
		} catch (SQLException e) {
			// DB exception => rethrow as SlmException
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		return result;
	}
	
	
	@Override
	protected void doInsert(Connection con,	Collection<PersistentVO> listVO) throws SlmException {
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(SQL_INSERT);
			for (PersistentVO pVO : listVO) {	
				PartNumberRawVO partNumber = null;
				if (pVO instanceof PartNumberRawVO) {
					partNumber = (PartNumberRawVO) pVO;
					DBUtility.setLong(stmt, 1, partNumber.getProductId());
					DBUtility.setShort(stmt, 2, partNumber.getMetricId());
					DBUtility.setString(stmt, 3, partNumber.getPartNumber());
					DBUtility.setShort(stmt, 4, (short) (partNumber.isCustom() ? 1 : 0));
					DBUtility.addBatchUpdate(stmt);
				}
				else 
				{
					throw objectTypeIncorrectSlmException();
				}
			}
			DBUtility.sendBatchUpdate(stmt);
		} catch (SQLException e) {
			// DB exception => rethrow as SlmException
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}
	
	/**
	 * Row holder for one adm.part_numbers insert; only the constructor sets its fields, and
	 * doInsert reads them.
	 */
	public static class PartNumberRawVO extends PersistentVO {
		long productId;
		short metricId;
		String partNumber;
		boolean isCustom;
		
		public PartNumberRawVO(long productId, short metricId, String partNumber, boolean isCustom){
			this.productId = productId;
			this.metricId = metricId;
			this.partNumber = partNumber;
			this.isCustom = isCustom;
		}

		public long getProductId() {
			return productId;
		}


		public short getMetricId() {
			return metricId;
		}

		public String getPartNumber() {
			return partNumber;
		}

		public boolean isCustom() {
			return isCustom;
		}
	}
	
	/**
	 * One release and its chosen metric for a computer group; the boxed constructor arguments are
	 * unboxed into primitive fields, and equality depends on both fields.
	 */
	public static class ReleaseWithMetricVO extends PersistentVO{
		long releaseId;
		short metricId;
		public ReleaseWithMetricVO(Long releaseId, Short metricId) {
			super();
			this.metricId = metricId;
			this.releaseId = releaseId;
		}
		public Long getReleaseId() {
			return releaseId;
		}
		public Short getMetricId() {
			return metricId;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + metricId;
			result = prime * result + (int) (releaseId ^ (releaseId >>> 32));
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ReleaseWithMetricVO other = (ReleaseWithMetricVO) obj;
			if (metricId != other.metricId)
				return false;
			if (releaseId != other.releaseId)
				return false;
			return true;
		}
	}
	
	
}
