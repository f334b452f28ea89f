/*
 * Finds confirmed bundle instances for a set of ids and groups them into sets of RuleColocationVO.
 * Two public entry points share one query builder. Per agent, the ids are computer ids and results
 * are keyed by computer. For the whole inventory, the ids are component ids, each release is
 * reached through any non-deleted branch whose metric is its product's default, and results are
 * keyed by release. The ids go into a session temporary table that the query reads through an IN
 * subselect.
 */
package com.ibm.license.mgmt.dao.autobundling;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.BundleType;
import com.ibm.license.mgmt.dao.constants.ExcludedTargetType;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.EqualsUtil;
import com.ibm.license.mgmt.util.HashCodeUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RuleColocationDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/* Confirmed bundle instances of simple and user defined complex bundles.
	 * 
	 * No bundles instances on excluded targets can be used.
	 * 
	 * The whole-system variant joins only the default metric of each product (is_default). */
	
	private static final String SQL_JOIN_CLAUSE = "%innClausse%";
	/**
	 * Selects computer, component, release and component name in the order the reading loop
	 * expects. distinct drops rows duplicated by the joins, and the placeholder marks where the
	 * whole-system variant inserts its extra joins.
	 */
	private static final String SQL_GET_COLOC_BUNDLES =
			"select distinct  pi.computer_id, br.component_id, br.release_id,  c.name " +
			" from adm.prod_inv pi "+
					 " inner join adm.branch br on br.id = pi.branch_id"+
						" and br.is_deleted = 0" +
						" %innClausse%"+
					" inner join sam.software_components c on br.component_id = c.id "+
					" where "+
						" \tnot exists ( "+
						" \t\tselect * from adm.excluded_targets et where "+
								"\t\t   et.target_id = pi.computer_id and "+
								"\t\t   et.release_id = br.release_id and "+
								"\t\t   et.target_type = "+ ExcludedTargetType.COMPUTER.getId() +
						" \t) and "+
					" pi.bundle_type in ("+ BundleType.SIMPLE.getDbValue() +","+ BundleType.COMPLEX_USER_DEFINED.getDbValue() +")";
	
	/**
	 * In the per-agent variant the placeholder is removed and the SQL ends on the computer id
	 * column, so an IN clause can be appended.
	 */
	private static final String SQL_GET_COLOC_BUNDLES_BY_COMPUTER_ID = SQL_GET_COLOC_BUNDLES.replaceAll(SQL_JOIN_CLAUSE, "")+
				" and pi.computer_id ";

	/**
	 * brc reaches every non-deleted branch sharing br's release, kept only when its product metric
	 * is the default, and the trailing column makes the ids filter components rather than
	 * computers. replaceAll treats $ and \ in replacement text specially, so the inserted join
	 * must not contain them.
	 */
	private static final String SQL_GET_COLOC_BUNDLES_FOR_WHOLE_SYSTEM_BY_COMP_ID = SQL_GET_COLOC_BUNDLES.replaceAll(SQL_JOIN_CLAUSE, " inner join adm.branch brc on "
			+ "br.release_id = brc.release_id "
			+ "and brc.is_deleted = 0 "
			+ " inner join sam.products_metrics pm"
			+ " on pm.product_id = brc.product_id and " 
			+ "pm.metric_id = brc.metric_id and pm.is_default = 1 ")+
			" and brc.component_id ";

	/**
	 * Keys are computer ids, and each set holds the distinct confirmed instances on that computer.
	 */
	public Map<Long, Set<RuleColocationVO>> getConfirmedInstancesPerAgent(Set<Long> machineIds) throws SlmException {
		return getConfirmedInstancesForAgentOrSystem(machineIds, false);
	}
	
	/**
	 * Keys are release ids (read into productId), not the component ids passed in.
	 */
	public Map<Long, Set<RuleColocationVO>> getConfirmedInstancesInWholeInventoryForComponents(Set<Long> componentIds) throws SlmException {
		return getConfirmedInstancesForAgentOrSystem(componentIds, true);
	}

	
	private Map<Long, Set<RuleColocationVO>> getConfirmedInstancesForAgentOrSystem(Set<Long> ids, boolean wholeSystemFlag ) throws SlmException {
		
		// ids.size() sizes the map up front, so a null set throws NullPointerException.
		Map<Long, Set<RuleColocationVO>> result = new HashMap<Long, Set<RuleColocationVO>>(ids.size() * 2);
			  
		Connection connection = getConnection();
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try{
			// session table holding the ids used in the IN clause
			try (SessionTmpTable tmpTable = new SessionTmpTable(connection, ids)) {		
			
				String inClause = " IN ("+ tmpTable.returnSelect() +")";
				// The IN subselect is appended after the column each variant ends with, giving for
				// example "... and pi.computer_id IN (...)".
				String sql = wholeSystemFlag ? SQL_GET_COLOC_BUNDLES_FOR_WHOLE_SYSTEM_BY_COMP_ID + inClause :
						SQL_GET_COLOC_BUNDLES_BY_COMPUTER_ID + inClause;
				pstmt = connection.prepareStatement(sql);
				
				rs = pstmt.executeQuery();
				
				while (rs.next()) {
					int index = 1;
				    Long computerId = DBUtility.getLong(rs, index++);
			 		long componentId = DBUtility.getLong(rs, index++);
					// The third column is br.release_id; it is stored as productId and passed as
					// the VO's releaseId.
					Long productId = DBUtility.getLong(rs, index++);
					String componentName = DBUtility.getString(rs, index++);
	
					RuleColocationVO rcvo = new RuleColocationVO(computerId,
								productId, componentId, componentName);
					
					// Example: rows (computer 1, release 10) and (computer 2, release 10) give
					// {10: both} for the whole system, but {1: first, 2: second} per agent.
					Long key = wholeSystemFlag ? productId : computerId;
					Set<RuleColocationVO> set = result.get(key);
					if (set == null){
						set = new HashSet<RuleColocationVO>();
						result.put(key, set);
					}
					// The HashSet relies on RuleColocationVO equality over all four fields, so
					// repeated rows collapse into one entry.
					set.add(rcvo);
				}
			}
			
		}catch (SQLException e){
			throw SqlUtility.sqlToSlmException(e);
		}
		finally {
			// The temporary table has already been closed by try-with-resources before this
			// finally runs.
			DBUtility.close(pstmt);
			DBUtility.close(rs);
		}
		
		return result;
	}
	
	/**
	 * Records one confirmed instance: which component and release sit on which computer, together
	 * with the component's name.
	 */
	public static class RuleColocationVO extends PersistentVO {
		private long computerId;
		private long releaseId;
		private long componentId;
		private String componentName;

		public RuleColocationVO(long computerId,
				long releaseId, long componentId, String componentName) {
			super();
			this.computerId = computerId;
			this.releaseId = releaseId;
			this.componentId = componentId;
			this.componentName = componentName;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder("RuleColocationVO ");
			sb.append("computerId="); sb.append(computerId);
			sb.append(" releaseId="); sb.append(releaseId);
			sb.append(" componentId="); sb.append(componentId);
			sb.append(" componentName="); sb.append(componentName);
			
		    return sb.toString();		
		}

		/**
		 * Equality compares all four fields, and hashCode below hashes the same four, so equal
		 * instances always share a hash and collapse in hash sets.
		 */
		public boolean equals(Object o){
			if (this == o){
				return true;
			}
			
			if (!(o instanceof RuleColocationVO)){
				return false;
			}
			
			RuleColocationVO rcvo = (RuleColocationVO) o;
			return (computerId == rcvo.computerId &&
					componentId == rcvo.componentId &&
					releaseId == rcvo.releaseId &&
					EqualsUtil.areEqual(componentName, rcvo.componentName));
		}

		public int hashCode() {
			int seed = 23;
			seed = HashCodeUtil.hash(seed, computerId);
			seed = HashCodeUtil.hash(seed, componentId);
			seed = HashCodeUtil.hash(seed, releaseId);
			seed = HashCodeUtil.hash(seed, componentName);
			return seed;
		}

		public long getComputerId() {
			return computerId;
		}

		public long getReleaseId() {
			return releaseId;
		}

		public long getComponentId() {
			return componentId;
		}

		public String getComponentName() {
			return componentName;
		}
	}
}
