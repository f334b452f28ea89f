/*
 * Reads software inventory instances from the database for bundling and maps them to value
 * objects. The auto-bundling query gathers each instance's computer groups into one
 * comma-separated string and inserts a where-clause fragment chosen at call time. The release
 * query lists instances in one computer group whose component also has a live branch in a given
 * release. Both queries start with the same nine columns, so createVOFromResultSet fills a
 * BundleVO from columns 1 to 9 and each caller reads its own extra columns from 10 onward.
 * BundleVO carries one row, and its equality and hash both use the same eight identifying fields.
 */
package com.ibm.license.mgmt.dao.swinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.dao.autobundling.LimitedInventoryInstanceBean;
import com.ibm.license.mgmt.dao.constants.BundleType;
import com.ibm.license.mgmt.dao.constants.ExcludedTargetType;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.HashCodeUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Data access for bundling candidates; each query method runs one statement on the connection from
 * getConnection and closes its result set and statement itself.
 */
public class BundleDAO
        extends DAO
{

	public static final String	COPYRIGHT							= Copyright.COPYRIGHT;


	/**
	 * Shared leading select list. Positions 1 to 9 must stay in step with the reads in
	 * createVOFromResultSet, and both callers start their extra columns at index 10, so inserting
	 * a column here shifts every later index.
	 */
	private final static String	ALL									= " pi.id, " // prodInvId - 1
																				+ " br.component_id, " // componentId - 2
																				+ " pi.last_modified, " // lastModified - 3
																				+ " br.release_id, " // releaseId - 4
																				+ " br.metric_id, " // metricId - 5
																				+ " pi.branch_id, " // branchId - 6
																				+ " pi.computer_id, " // computerId - 7
																				+ " fp.path, " // path - 8
																				+ " pi.bundle_id "; // bundleId - 9

	/**
	 * Placeholder token replaced through String.replaceFirst, which treats it as a regex; it holds
	 * only percent signs, letters and underscores, so it matches literally. A replacement fragment
	 * containing $ or a backslash would be interpreted rather than copied.
	 */
	private final static String	AUTO_BUNDLING_WHERE_CLAUSE			= "%AUTO_BUNDLING_WHERE_CLAUSE%";
	/**
	 * The left join on excluded_targets leaves et.target_id null when the computer is not excluded
	 * for the release. Such instances are picked, and so are instances with confidence 0 and no
	 * stored rules even if their computer is excluded.
	 */
	private final static String	AUTO_BUNDLING_FOR_ALL				= " (et.target_id is null or (pi.confidence_level = 0 and pi.bundle_rules is null)) ";
	/**
	 * Limits the run to instances that have no stored bundle rules yet.
	 */
	private final static String	AUTO_BUNDLING_FOR_NEW_INSTANCES	= " pi.bundle_rules is null ";

	/**
	 * The inner select emits ", id" for each membership row, and for xml path('') concatenates
	 * them. stuff(...,1,2,'') then drops the first two characters. For groups 1 and 2 the string
	 * ", 1, 2" becomes "1, 2".
	 */
	private final static String	SQL_MSSQL_GET_COMPUTER_GROUPS_A_LIST	= " select " //
																				+ " prod_inv_id, " // 1
																				+ " stuff( " //
																				+ "\t\t(select ', ' + cast(sim2.computer_group_id as varchar(20)) " //
																				+ "\t\tfrom adm.software_instance_membership sim2   " //
																				+ "\t\twhere sim2.prod_inv_id = sim1.prod_inv_id " //
																				+ "\t \tfor xml path('')), " //
																				+ "\t1, 2, '') " // will produce computer group ids
																				// as a comma-separated String: 1 | 1, 2
																				+ " from " //
																				+ " adm.software_instance_membership sim1 " //
																				+ " group by sim1.prod_inv_id ";

	// The select will yield computer_group_ids separated by comma, the same result as the MSSQL variant.
	private final static String	SQL_DB2_GET_COMPUTER_GROUPS_A_LIST	= " select prod_inv_id, " // 1
																				// computer_group_ids separated by comma
																				+ "\tsubstr ( xmlserialize( xmlagg( xmltext( concat( ', ', computer_group_id ) ) ) as varchar( 1024 ) ), 3 ) as computer_groups " //
																				+ " from adm.software_instance_membership " //
																				+ " group by prod_inv_id ";

	/**
	 * A static final initializer, so isDB2() is evaluated once when the class loads and fixes
	 * which group-list subquery is used. Both variants give the same "1, 2" form. Only instances
	 * with at least one membership row and a computer_hw row survive the inner joins. Tagged
	 * instances, instances with a non-zero status and instances with branch -1 are filtered out.
	 * Rows come back sorted by component id.
	 */
	private final static String	SQL_GET_INSTANCES_FOR_BUNDLING		= " with computer_groups_list ( " //
																				+ "\t\tprod_inv_id, " //
																				+ "\t\tcomputer_groups " //
																				+ "\t) " //
																				+ "\tas " //
																				+ "\t( " //
																				+ (isDB2() ? SQL_DB2_GET_COMPUTER_GROUPS_A_LIST
																						: SQL_MSSQL_GET_COMPUTER_GROUPS_A_LIST)
																				+ "\t) "
																				+ " select distinct " //
																				+ ALL
																				+ ", " //
																				+ "  pi.confidence_level, " // bundle confidence level - 10
																				+ "  pi.bundle_rules, " // bundle rules - 11
																				+ "  chw.hostname, " // - 12
																				+ "  cgl.computer_groups " // - 13
																				+ " from adm.prod_inv pi " //
																				+ " join ibm.computer_hw chw on " //
																				+ "   chw.computer_id = pi.computer_id " //
																				+ " join computer_groups_list cgl on " //
																				+ "pi.id = cgl.prod_inv_id " //
																				+ " join adm.branch br on " // joining branch for getting component_id
																				+ "br.id = pi.branch_id " //
																				+ "and br.is_deleted = 0 " //
																				+ " left outer join adm.paths fp on " //
																				+ "fp.id = pi.path_id " //
																				+ " left outer join adm.excluded_targets et on " // join with excluded computer targets
																				+ "   et.target_id = pi.computer_id and " //
																				+ "   et.release_id = br.release_id and " //
																				+ "   et.target_type = " //
																				+ ExcludedTargetType.COMPUTER.getId() //
																				+ " where " //
																				+ "   pi.bundle_type = " //
																				+ BundleType.COMPLEX_SERVER_DEFINED.getDbValue() //
																				+ " and " //
																				+ "   pi.status = 0 and pi.id not in (select prod_inv_id from adm.bundling_tags) " //
																				+ "and " //
																				+ "   pi.branch_id <> -1 and " //
																				+ AUTO_BUNDLING_WHERE_CLAUSE //
																				+ " order by br.component_id ";


	/* Mapping VO: */
	/* |prodInvId, |componentId, |lastModified, |releaseId, |metricId, |branchId, computerId, path, bundleId */

	// computer_groups is present in result set, but not mapped in VO

	private final static String	SQL_GET_INSTANCES_FOR_RELEASE		= " select distinct " //
																				+ ALL
																				+ ", " + "   pi.confidence_level, " // bundle confidence level - 10
																				+ "   pi.bundle_rules, " // bundle rules - 11
																				+ "   rel.name, " // product name - 12
																				+ "   rel.release, " // product version - 13
																				+ "   cmp_scd.name, " // component name - 14
																				+ "   cmp_scd.release, " // component version - 15
																				+ "   chw.hostname as hostname " // hostname - 16
																				+ " from adm.prod_inv pi " //
																				+ " inner join adm.software_instance_membership sim on " //
																				+ "sim.prod_inv_id = pi.id and " //
																				+ "sim.computer_group_id = ?" // computer group id
																				+ " inner join adm.branch br on " // joining branch for getting component_id
																				+ "br.id = pi.branch_id and " //
																				+ "br.release_id <> ? " // release id
																				// re-join branches of the same component in the given release
																				+ " inner join adm.branch br2 on " + "br2.component_id = br.component_id and "
																				+ "br2.release_id = ? and " + "br2.is_deleted = 0 " // release id
																				// join with products_metrics to use the default metric only
																				+ " inner join sam.products_metrics pm on " //
																				+ "pm.product_id = br2.product_id and " + "pm.metric_id = br2.metric_id and " + "pm.is_default = 1 " // default metric
																				+ " inner join sam.software_title_releases_scd rel on " //
																				+ "br.release_id = rel.id " //
																				+ "and rel.valid_to = " // current software title release only
																				+ DBUtility.printMaxTimestamp() //
																				+ " inner join sam.software_components_scd cmp_scd on " // current software component only
																				+ "cmp_scd.id = br.component_id and " //
																				+ "cmp_scd.valid_to = " + DBUtility.printMaxTimestamp() //
																				+ " inner join ibm.computer_hw chw on " //
																				+ "chw.computer_id = pi.computer_id " //
																				+ " left outer join adm.paths fp on " //
																				+ "fp.id = pi.path_id " //
																				+ " where " //
																				+ "  pi.bundle_type in (" //
																				+ BundleType.COMPLEX_SERVER_DEFINED.getDbValue() //
																				+ "," //
																				+ BundleType.COMPLEX_USER_DEFINED.getDbValue() //
																				+ ") ";

	/**
	 * Expects the result set to be on a row whose first nine columns follow ALL. Returns a new
	 * BundleVO with those fields set, and leaves columns 10 onward for the caller. lastModified is
	 * read as a GMT timestamp.
	 */
	@Override
	protected PersistentVO createVOFromResultSet( ResultSet rs ) throws SQLException
	{
		BundleVO bvo = new BundleVO();
		// columns are read in the order listed in ALL
		int index = 1;
		bvo.prodInvId = DBUtility.getLong( rs, index++ );							// 1PK
		bvo.componentId = DBUtility.getLong( rs, index++ );						// 2
		bvo.lastModified = DBUtility.getGmtTimestamp( rs, index++ );				// 3
		bvo.releaseId = DBUtility.getLong( rs, index++ );							// 4
		bvo.metricId = DBUtility.getShort( rs, index++ );							// 5
		bvo.branchId = DBUtility.getLong( rs, index++ );							// 6
		bvo.computerId = DBUtility.getLong( rs, index++ );						// 7
		bvo.path = DBUtility.getString( rs, index++ );							// 8
		bvo.bundleId = DBUtility.getLong( rs, index++ );					        // 9
		return bvo;
	}


	/**
	 * Runs the bundling query once and turns each row into a LimitedInventoryInstanceBean. The
	 * LinkedList keeps the database order, so the result stays grouped by component id. Passing
	 * true restricts it to instances without stored rules; passing false applies the broader
	 * exclusion-based filter.
	 */
	public List<LimitedInventoryInstanceBean> getInstancesForAutobundlingOrdered(
			boolean autoBundlingProcessOnlyNewInstances ) throws SlmException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = getConnection();
		List<LimitedInventoryInstanceBean> entities = new LinkedList<>();

		try
		{
			String query = SQL_GET_INSTANCES_FOR_BUNDLING;

			/*
			 * When processing all instances, those without an excluded computer target are selected, as well as those with
			 * confidence level 0 and no stored rules. Otherwise only instances without stored rules are selected.
			 */
			if( !autoBundlingProcessOnlyNewInstances )
			{
				// replaceFirst returns a new string; the static template keeps its placeholder for
				// later calls.
				query = query.replaceFirst( AUTO_BUNDLING_WHERE_CLAUSE, AUTO_BUNDLING_FOR_ALL );
			}
			else
			{
				query = query.replaceFirst( AUTO_BUNDLING_WHERE_CLAUSE, AUTO_BUNDLING_FOR_NEW_INSTANCES );
			}

			pstmt = conn.prepareStatement( query );

			rs = pstmt.executeQuery();

			while( rs.next() )
			{
				// The cast holds because this class's createVOFromResultSet only ever builds a
				// BundleVO.
				BundleVO vo = (BundleVO) createVOFromResultSet( rs );
				// Extra columns begin right after the nine from ALL.
				int index = 10;
				vo.setConfidenceLevel( DBUtility.getShort( rs, index++ ) );				// 10
				vo.setCombinedRules( DBUtility.getString( rs, index++ ) );					// 11
				// hostname is returned trimmed
				String hostname = DBUtility.getString( rs, index++ );						// 12
				vo.setHostname( ( hostname == null ) ? "" : hostname.trim() );
				// Splitting "1, 2" on commas gives "1" and " 2"; the trim below makes both parse
				// as 1 and 2.
				String computerGroupsString = DBUtility.getString( rs, index++  );		// 13 - comma-separated String built in a single column from list of rows
				// A set drops duplicate group ids. The array built from it follows HashSet
				// iteration order, not ascending order.
				Set<Long> computerGroupsIds = new HashSet<>();
				for ( String s : computerGroupsString.split("," ) )
				{
					try
					{
						computerGroupsIds.add( Long.parseLong( s.trim() ) );
					}
					catch ( NumberFormatException e )
					{
						// entries that are not numbers are skipped
					}
				}
				// Reached when no entry parsed as a number, for example an empty string, so every
				// bean gets at least one group.
				if( computerGroupsIds.isEmpty() )
				{
					// instances without any computer group fall back to the all computers group
					computerGroupsIds.add( AggregationGroup.ALL_COMPUTERS_GROUP_ID );
				}
				// Copies into a primitive array sized to the set, unboxing each id.
				long[] computerGroupsArray = new long[computerGroupsIds.size()];
				int i = 0;
				for ( Long cgId : computerGroupsIds )
				{
					computerGroupsArray[i++] = cgId;
				}
				// The bean takes the ids, confidence level, metric, group array and bundle id from
				// the value object.
				LimitedInventoryInstanceBean bean = new LimitedInventoryInstanceBean(
						vo.getProdInvId(),
						vo.getComponentId(),
						vo.getComputerId(),
						vo.getReleaseId(),
						vo.getBranchId(),
						vo.getConfidenceLevel(),
						vo.getMetricId(),
						computerGroupsArray,
						vo.getBundleId() );
				entities.add( bean );
			}
		}
		catch( SQLException e )
		{
			// Logs the SQL failure and then rethrows it as SlmException, so callers see only the
			// application exception.
			SqlUtility.traceSQLException( e, "getInstancesForAutobundling" );
			throw SqlUtility.sqlToSlmException( e );
		}
		finally
		{
			// The finally block runs on success and on failure, closing the result set before its
			// statement.
			DBUtility.close( rs );
			DBUtility.close( pstmt );
		}

		return entities;

	}


	/**
	 * Gets aggregated software instances about products in the selected product release and belonging to selected computer group
	 * @param releaseId - product releaseId
	 * @param computerGroupId - selected computer groups id
	 * @return - a List of aggregated software instances
	 * @throws SlmException
	 */
	public List<BundleVO> getInstancesForRelease( long releaseId, long computerGroupId ) throws SlmException
	{
		// Unlike the auto-bundling query, this one has no placeholder; it binds three positional
		// parameters.
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = getConnection();
		List<BundleVO> entities = new ArrayList<>();

		try
		{
			// The same releaseId is bound twice. Rows are instances whose own branch is in a
			// different release, while br2 requires a non-deleted branch of the same component in
			// the given release with a default metric. Only current release and component records,
			// those whose valid_to is the maximum timestamp, are joined.
			pstmt = conn.prepareStatement( SQL_GET_INSTANCES_FOR_RELEASE );

			{
				// The binding order must match the three question marks in the query text: group,
				// excluded release, joined release.
				int index = 1;
				DBUtility.setLong( pstmt, index++, computerGroupId );					// 1 - computer group
				DBUtility.setLong( pstmt, index++, releaseId ); // 2 - release excluded for br
				DBUtility.setLong( pstmt, index++, releaseId ); // 3 - release joined for br2
			}

			rs = pstmt.executeQuery();

			while( rs.next() )
			{
				BundleVO bundle = (BundleVO) createVOFromResultSet( rs );
				// Column positions 12 to 16 here differ from the auto-bundling query, which has
				// hostname at 12.
				int index = 10;
				bundle.setConfidenceLevel( DBUtility.getShort( rs, index++ ) );			// 10
				bundle.setCombinedRules( DBUtility.getOptString( rs, index++ ) );			// 11
				bundle.setProductName( DBUtility.getString( rs, index++ ) );				// 12
				bundle.setProductVersion( DBUtility.getString( rs, index++ ) );			// 13
				bundle.setComponentName( DBUtility.getString( rs, index++ ) );			// 14
				bundle.setComponentVersion( DBUtility.getString( rs, index++ ) );			// 15
				// hostname is returned trimmed
				String hostname = DBUtility.getString( rs, index++ );						// 16
				bundle.setHostname( ( hostname == null ) ? "" : hostname.trim() );
				// The group comes from the argument, not the row. Because equals and hashCode
				// include it, the same instance fetched for two groups gives two unequal objects.
				bundle.setReportGroupId( computerGroupId );
				entities.add( bundle );
			}
		}
		catch( SQLException e )
		{
			SqlUtility.traceSQLException( e, "getInstancesForAutobundling" );
			throw SqlUtility.sqlToSlmException( e );
		}
		finally
		{
			DBUtility.close( rs );
			DBUtility.close( pstmt );
		}

		return entities;
	}

	/**
	 * One inventory row plus optional display fields, filled either by createVOFromResultSet and
	 * its callers or through the setters.
	 */
	public static class BundleVO extends PersistentVO
	{

		private long	prodInvId;
		private long	componentId;
		private long	releaseId;
		private short	metricId;
		private long	branchId;
		private long	computerId;
		private String	path;
		/**
		 * Nullable; among the methods here only getInstancesForRelease sets it, so rows built for
		 * auto-bundling leave it null.
		 */
		private Long	reportGroupId;

		/**
		 * Read from column 10 in both queries.
		 */
		private short	confidenceLevel;

		/**
		 * Raw bundle rules text from column 11; null when the instance has no stored rules.
		 */
		private String	combinedRules;
		private String	productName;
		private String	productVersion;
		private String	componentName;
		private String	componentVersion;
		private String	hostname;
		/**
		 * Read from column 9 but not part of equals or hashCode.
		 */
		private long	bundleId;

		public BundleVO()
		{
		}

		public short getMetricId()
		{
			return metricId;
		}

		public void setMetricId( short metricId )
		{
			this.metricId = metricId;
		}

		public long getProdInvId()
		{
			return prodInvId;
		}

		public void setProdInvId( long prodInvId )
		{
			this.prodInvId = prodInvId;
		}

		public long getComponentId()
		{
			return componentId;
		}

		public void setComponentId( long cid )
		{
			this.componentId = cid;
		}

		/**
		 * lastModified is an inherited field from PersistentVO; these overrides read and write it
		 * directly.
		 */
		@Override
		public void setLastModified( Timestamp lastModified )
		{
			this.lastModified = lastModified;
		}

		@Override
		public Timestamp getLastModified()
		{
			return lastModified;
		}

		public long getBranchId()
		{
			return branchId;
		}

		public void setBranchId( long branchId )
		{
			this.branchId = branchId;
		}

		public long getComputerId()
		{
			return computerId;
		}

		public void setComputerId( long computerId )
		{
			this.computerId = computerId;
		}
	
		public long getReleaseId()
		{
			return releaseId;
		}

		public void setReleaseId( long releaseId )
		{
			this.releaseId = releaseId;
		}

		public Long getReportGroupId()
		{
			return reportGroupId;
		}

		public void setReportGroupId( Long reportGroupId )
		{
			this.reportGroupId = reportGroupId;
		}

		public String getPath()
		{
			return path;
		}

		public void setPath( String path )
		{
			this.path = path;
		}

		public short getConfidenceLevel()
		{
			return confidenceLevel;
		}

		public void setConfidenceLevel( short confidenceLevel )
		{
			this.confidenceLevel = confidenceLevel;
		}

		public String getCombinedRules()
		{
			return combinedRules;
		}

		public void setCombinedRules( String combinedRules )
		{
			this.combinedRules = combinedRules;
		}

		public String getProductName()
		{
			return productName;
		}

		public void setProductName( String productName )
		{
			this.productName = productName;
		}

		public String getProductVersion()
		{
			return productVersion;
		}

		public void setProductVersion( String productVersion )
		{
			this.productVersion = productVersion;
		}

		public String getComponentName()
		{
			return componentName;
		}

		public void setComponentName( String componentName )
		{
			this.componentName = componentName;
		}

		public String getComponentVersion()
		{
			return componentVersion;
		}

		public void setComponentVersion( String componentVersion )
		{
			this.componentVersion = componentVersion;
		}

		public String getHostname()
		{
			return hostname;
		}

		public void setHostname( String hostname )
		{
			this.hostname = hostname;
		}

		public long getBundleId()
		{
			return bundleId;
		}

		public void setBundleId( long bundleId )
		{
			this.bundleId = bundleId;
		}

		/**
		 * Identity rests on eight fields: prodInvId, reportGroupId, componentId, releaseId,
		 * metricId, branchId, computerId and path. Timestamps, confidence, rules, names, hostname
		 * and bundleId are ignored, so rows differing only in those compare equal.
		 */
		@Override
		public boolean equals(Object o) {
			if( this == o ){
				return true;
			}

			if( !( o instanceof BundleVO ) ){
				return false;
			}

			BundleVO bvo = (BundleVO) o;

			// Objects.equals treats two null values as equal, covering a null reportGroupId or
			// path on both sides.
			return prodInvId == bvo.prodInvId && Objects.equals( reportGroupId, bvo.reportGroupId )
					&& componentId == bvo.componentId && releaseId == bvo.releaseId && metricId == bvo.metricId
					&& branchId == bvo.branchId && computerId == bvo.computerId
					&& Objects.equals( path, bvo.path );
		}

		/**
		 * Folds the same eight fields as equals into a running seed that starts at 23, so equal
		 * objects produce equal hashes.
		 */
		@Override
		public int hashCode()
		{
			int seed = 23;
			seed = HashCodeUtil.hash( seed, prodInvId );
			seed = HashCodeUtil.hash( seed, reportGroupId );
			seed = HashCodeUtil.hash( seed, componentId );
			seed = HashCodeUtil.hash( seed, releaseId );
			seed = HashCodeUtil.hash( seed, metricId );
			seed = HashCodeUtil.hash( seed, branchId );
			seed = HashCodeUtil.hash( seed, computerId );
			// A null path hashes like an empty one. equals still separates the two, which only
			// causes a hash collision, not a broken contract.
			seed = HashCodeUtil.hash( seed, null == path ? "" : path );
			return seed;
		}

		/**
		 * Diagnostic text only. It leaves out computerId, confidence, rules and the product and
		 * component names, so two unequal objects can print alike.
		 */
		@Override
		public String toString()
		{
			return "prodInvId=" + prodInvId //
					+ ", reportGroupId=" + reportGroupId //
					+ ", componentId=" + componentId //
					+ ", lastModified=" + lastModified //
					+ ", releaseId=" + releaseId //
					+ ", metricId=" + metricId //
					+ ", path=" + path //
					+ ", branchId=" + branchId//
					+ ", hostname=" + hostname //
					+ ", bundleId=" + bundleId;
		}

	}

}
