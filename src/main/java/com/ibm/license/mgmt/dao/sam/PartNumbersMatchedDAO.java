/*
 * Keeps the sam.part_numbers_matched table in step with the current part numbers and with user
 * entitlements, using SQL text held in string fields and run on the connection from
 * getConnection(). Each row is keyed by product, metric and computer group. A merge fills its
 * part_numbers column with a semicolon-joined list of the matching current part numbers, and
 * deletes then drop rows whose group or product-metric pair has gone, keeping rows flagged
 * is_entitled = 1. Entitlement changes go through the session table sam.temp_entitle_ids: the rows
 * for one session key are first paired with their warm standby counterparts, then merged into or
 * deleted from the main table. DB2 or SQL Server syntax is picked through isDB2() and
 * semicolonForMSSQL() when the strings are built.
 */
package com.ibm.license.mgmt.dao.sam;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Extends DAO for getConnection(), isDB2(), semicolonForMSSQL() and update(); every field is a
 * final string, so the class keeps no state between calls.
 */
public class PartNumbersMatchedDAO extends DAO 
{

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The leading and trailing spaces let the name be concatenated straight into SQL text without
	 * extra separators.
	 */
	public static final String TABLE_NAME = " sam.part_numbers_matched ";

	/**
	 * Rows in this table are read by session_key, so one session key selects the batch that
	 * entitleProducts, clearEntitlementForProducts and createAuditTrails work on.
	 */
	public static final String TMP_ENTITLE_TABLE_NAME = " sam.temp_entitle_ids ";

	private final static String CLASS_NAME = PartNumbersMatchedDAO.class.getName();
	
	
	/**
	 * Caps the joined part number list: the SQL Server query casts it to varchar of this size, and
	 * the DB2 query keeps at most this many characters after the leading separator.
	 */
	private final static int PART_NUMBER_COLUMN_SIZE = 2048;
		
	/**
	 * For each product, metric and report group, the correlated subquery with for xml path('')
	 * joins ';' + part_number over all matching current part numbers, and stuff(...,1,1,'')
	 * removes the first character; for example, parts A and B give ';A;B', then 'A;B'.
	 */
	private final static String SQL_MSSQL_GET_MATCHED_PART_NUMBERS_A_LIST =
			" select " +
			"\tpnp1.product_id, " +
			"\tpnp1.metric_id, " +
			"\tcpn.report_group_id as computer_group_id, " +
			"     cast(stuff( " +
			"\t\t\t(select ';' + pnp2.part_number    " +
			"\t\t\tfrom ( " +
			"\t\t\t\t\tselect pnp_inner.product_id, pnp_inner.metric_id, pnp_inner.part_number, acpn.report_group_id " + 
			" \t\t\t \t\tfrom adm.part_numbers pnp_inner " +
			"\t\t\t\t\tjoin adm.current_part_numbers acpn on acpn.part_number = pnp_inner.part_number " +
			"\t\t\t\t) pnp2 " + 
			"\t  \t\t\twhere pnp1.product_id = pnp2.product_id and pnp1.metric_id = pnp2.metric_id and cpn.report_group_id = pnp2.report_group_id   " +
			" \t \t\tfor xml path('')), " + 
			" \t1, 1, '') as varchar(" + 
			PART_NUMBER_COLUMN_SIZE +
			")) as part_numbers " +
			" from " + 
			" adm.part_numbers pnp1 " + 
			" join adm.current_part_numbers cpn on cpn.part_number = pnp1.part_number " +
			" PLACEHOLDER " +
			"group by pnp1.product_id,pnp1.metric_id,cpn.report_group_id ";
			
		/**
		 * xmlagg of xmltext collects ';' + part_number for each group into one string, and substr
		 * from position 2 drops the leading ';'; for example, ';A;B' becomes 'A;B', cut to
		 * PART_NUMBER_COLUMN_SIZE characters.
		 */
		private final static String SQL_DB2_GET_MATCHED_PART_NUMBERS_A_LIST =
		"select " +
			"\tp.product_id, " +
			"\tp.metric_id, " +
			"\tcpn.report_group_id as computer_group_id, " +
			"\ttrim(substr ( xmlserialize( xmlagg( xmltext( concat( ';', p.part_number ) ) ) as varchar(10000) ), 2, "
			+ PART_NUMBER_COLUMN_SIZE
			+ " )) as part_numbers " +
			" from adm.part_numbers p " +
			" join adm.current_part_numbers cpn on cpn.part_number = p.part_number " +
			" PLACEHOLDER " +
			"group by p.product_id, p.metric_id, cpn.report_group_id ";
	
	private final static String SQL_FILTER_PRODUCT_METRIC_DB2 =
		" and p.product_id = ? and p.metric_id = ?";
		
	private final static String SQL_FILTER_PRODUCT_METRIC_MSSQL =
		" and pnp1.product_id = ? and pnp1.metric_id = ?";
	
	/**
	 * Both variants begin with "and", so when put in place of PLACEHOLDER they extend the join's
	 * on condition and add two parameters, product id first and then metric id.
	 */
	private final static String SQL_FILTER_PRODUCT_METRIC = isDB2() ?
		SQL_FILTER_PRODUCT_METRIC_DB2 : SQL_FILTER_PRODUCT_METRIC_MSSQL;
	
	/**
	 * Upserts one row per product, metric and group. Matched rows get their part_numbers list
	 * replaced, and new combinations are inserted without an is_entitled value. PLACEHOLDER must
	 * be replaced before the statement runs, either with an empty string or with the
	 * product-metric filter.
	 */
	private final static String SQL_UPDATE_PART_NUMBERS_MATCHED =
	    " merge into " + 
		TABLE_NAME +
	    " pnm " +
	    " using ( " +
				(isDB2() ? 
			 				SQL_DB2_GET_MATCHED_PART_NUMBERS_A_LIST :
			 				SQL_MSSQL_GET_MATCHED_PART_NUMBERS_A_LIST) + 
	    " ) as tmp " +
	    " on " +
		"    pnm.product_id = tmp.product_id " +
		"    and pnm.metric_id = tmp.metric_id " +
		"    and pnm.computer_group_id = tmp.computer_group_id " +
		" when matched then " +
		"   update set pnm.part_numbers = tmp.part_numbers " +
		" when not matched then " +
		"  insert (product_id, metric_id, computer_group_id, part_numbers) " +
		"values (tmp.product_id, tmp.metric_id, tmp.computer_group_id, tmp.part_numbers)" +
		  semicolonForMSSQL();
	
	/* Entitlement handling */
	/*
	 * A product is entitled if this product exists in the part_numbers_matched table with the is_entitled field set to 1.
	 */
	 
	/*
	 * Augmenting the session table with warm standby.
	 * for each item in the session table:
	 * 1. for internal PVU and VPC: create corresponding warm standby record in the session table
	 * 2. for warm standby records: create corresponding internal PVU or VPC record in the session table.
	 * */
	private final String SQL_AUGMENT_SESSION_TABLE_WITH_WARM_STANDBY_RECORED_IF_NEEDED =
		" merge into " +
		TMP_ENTITLE_TABLE_NAME +
		" tei using ( " +
		"\tselect " +
		"\t\ttt.session_key, " +
		"\t\tpm.product_id, " +
		"\t\tpm.metric_id, " +
		"\t\ttt.computer_group_id " +
		"\tfrom " + TMP_ENTITLE_TABLE_NAME + " tt " +
		"\tjoin sam.products_metrics pm on " +
		"\t\ttt.product_id = pm.product_id and " +
		"\t\t( " +
		"\t\t\t(tt.metric_id = " + MetricType.INTERNAL_PVU.getId() + " and pm.metric_id = " + MetricType.PVU_WARM_STANDBY.getId() + ") or " +
		"\t\t\t(tt.metric_id = " + MetricType.PVU_WARM_STANDBY.getId() + " and pm.metric_id = " + MetricType.INTERNAL_PVU.getId() + ") or " +					
		"\t\t\t(tt.metric_id = " + MetricType.VIRTUAL_PROCESSOR_CORE.getId() + " and pm.metric_id = " + MetricType.VPC_WARM_STANDBY.getId() + ") or " +
		"\t\t\t(tt.metric_id = " + MetricType.VPC_WARM_STANDBY.getId() + " and pm.metric_id = " + MetricType.VIRTUAL_PROCESSOR_CORE.getId() + ") " +
		"\t\t) " +
		"\twhere tt.session_key = ? " +
		" ) as tmp on " +
		"\ttei.session_key = tmp.session_key and " +
			"\ttei.product_id = tmp.product_id and " +
			"\ttei.metric_id = tmp.metric_id and " +
			"\ttei.computer_group_id = tmp.computer_group_id " +
		" when not matched then " +
		"  insert (session_key, product_id, metric_id, computer_group_id) " +
		"  values (tmp.session_key, tmp.product_id, tmp.metric_id, tmp.computer_group_id) " +
		semicolonForMSSQL();
	
	/**
	 * Only rows with a null or 0 flag are updated, so rows already at 1 are left as they are. An
	 * inserted row carries is_entitled = 1 but no part_numbers list.
	 */
	private final String SQL_MERGE_ENTITLEMENT =
		" merge into " +
		TABLE_NAME + 
		" pnm using " +
		" ( " +
		"\tselect product_id, metric_id, computer_group_id from " +
		TMP_ENTITLE_TABLE_NAME +
		" where session_key = ? " +
		" ) as tmp on tmp.product_id = pnm.product_id " +
			"and tmp.metric_id = pnm.metric_id " +
			"and tmp.computer_group_id = pnm.computer_group_id " +
		" when not matched then " +
		" \tinsert (product_id, metric_id, computer_group_id, is_entitled) " +
		" \tvalues (tmp.product_id, tmp.metric_id, tmp.computer_group_id, 1) " +
		" when matched and (pnm.is_entitled is null or pnm.is_entitled = 0) then " +
		" \tupdate set is_entitled = 1 " +
		 semicolonForMSSQL();
		/*
		 * Input: session_key
		 * Merges the data of the session into the table of part numbers matched
		 * */
	
	private final String SQL_DELETE_ENTITLEMENT =
		" merge into " +
		TABLE_NAME +		
		" pnm using " +
		" ( " +
		"\tselect product_id, metric_id, computer_group_id from " +
		TMP_ENTITLE_TABLE_NAME +
		" where session_key = ? " +
		" ) as tmp on tmp.product_id = pnm.product_id " +
		"and tmp.metric_id = pnm.metric_id " +
		"and tmp.computer_group_id = pnm.computer_group_id " +
		" when matched then delete" + 
		 semicolonForMSSQL();
		/*
		 * Input: unique session key.
		 * Deletes the data of the session from the part_numbers_matched table.
		 * */

	public static final String SQL_INSERT_AUDIT_TRAILS_FOR_ENTITLEMENTS =
		  " INSERT INTO " +
		  " sam.audit_trails_insert_v " +
		  " ( " +
		  " user_id, " + 
		  " target_id, " +
		  " target_type, " +
		  " action_type, " +
		  " param1, " +
		  " param2, " +
		  " param3, " +
		  " param4, " +
		  " param5, " +
		  " param6, " +
		  " param7, " +
		  " param8 ) " +
		  " select "+ 
		  " ?, " + // user_id
		  " tmp.computer_group_id, " + // computer_group_id
		  AuditTrailsDAO.TargetType.COMPUTER_GROUP.getType() + // target_type
		  ",  ?, " + // action_type
		  " st.name, " + // product name
		  " tmp.metric_id, " + // PVU, VPC, Processor
		  " cg.name, " + // computer group name
		  " null, " + 
		  " null, " + 
		  " null, " + 
		  " null, " + 
		  " null " + 
		  " from " +
		  TMP_ENTITLE_TABLE_NAME +
		  " tmp " +
		  " join sam.software_titles st on tmp.product_id = st.id " +
		  " join dbo.computer_groups cg on tmp.computer_group_id = cg.id " +
		  " where session_key = ? ";
	
	/**
	 * Executing the procedures that creates help table for the entitlement data.
	 */
	public void updateTable() throws SlmException
	{
		LT.enter( CLASS_NAME, "updateTable" ) ;
		try {
			// The order matters. The merge refreshes the part lists first. The two deletes then
			// drop rows for removed groups, and rows for product-metric pairs no longer in the
			// current part numbers unless they are entitled. Only after that are rows from the
			// latest import flagged as entitled.
			Connection con = getConnection() ;
			// Blanking PLACEHOLDER leaves the merge unfiltered, so every product, metric and group
			// is refreshed.
			DBUtility.executeStatement(con, SQL_UPDATE_PART_NUMBERS_MATCHED.replace("PLACEHOLDER", ""));
			DBUtility.executeStatement(con, SQL_REMOVE_OBSOLETE_ROWS_FROM_PART_NUMBERS_MATCHED_2);
			DBUtility.executeStatement(con, SQL_REMOVE_OBSOLETE_ROWS_FROM_PART_NUMBERS_MATCHED_3);
			// This merge only updates and never inserts, so it can flag only rows that the first
			// merge created or kept. It qualifies only part numbers whose last_modified equals the
			// newest created_at in dbo.imports.
			DBUtility.executeStatement(con, SQL_UPDATE_PART_NUMBERS_MATCHED_SET_ENTITLED);
		} 
		catch ( SQLException e )
		{
			// If one statement fails, the statements after it in the sequence are not run.
			throw SqlUtility.sqlToSlmException( e ) ;
		}
		
		LT.exit( CLASS_NAME, "updateTable" ) ; 
	}

	public void updatePartNumbersOnly(long productId, short metricId) throws SlmException
	{
		LT.enter( CLASS_NAME, "updateTableForProductMetric" ) ;
		PreparedStatement stmt = null ;
		try {
			Connection con = getConnection() ;
			// The filter takes PLACEHOLDER's place, so only the groups of this one product and
			// metric are merged; the two bindings follow the filter's order.
			stmt = con.prepareStatement(SQL_UPDATE_PART_NUMBERS_MATCHED.replace("PLACEHOLDER", SQL_FILTER_PRODUCT_METRIC));
			stmt.setLong( 1, productId );
			stmt.setShort( 2, metricId );
			// The two statements that follow run over the whole table, not only this product.
			// part_numbers is nulled wherever no current part number maps to the row's product and
			// metric. Rows left with a null list and no entitlement are then deleted, so entitled
			// rows stay with an empty list.
			DBUtility.executeUpdate(stmt);
			
			// Remove obsolete part numbers.
			DBUtility.executeStatement(con, SQL_CLEAR_PART_NUMBERS_COLUMN_WHEN_NO_MATCHES_FOR_UI_ACTION);			
			// Remove obsolete rows
			DBUtility.executeStatement(con, SQL_REMOVE_OBSOLETE_ROWS_FROM_PART_NUMBERS_MATCHED_FOR_UI_ACTION);
			// Please note that we don't process entitlements, as with the updateTable method when
			// synchronization toke place.
			
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close( stmt ) ;
		}
		LT.exit( CLASS_NAME, "updateTableForProductMetric" ) ;		
	}
	
	public void deleteByComputerGroup( long computerGroupId ) throws SlmException
	{
		LT.enter( CLASS_NAME, "deleteByComputerGroup" ) ;
		LT.debug("Computer group id = " + computerGroupId);
		Connection con = null ;
		PreparedStatement stmt = null ;
		try {
			con = getConnection() ;
			// Removes every row of the group whatever its is_entitled value, unlike the
			// obsolete-row deletes, which spare entitled rows.
			stmt = con.prepareStatement( SQL_REMOVE_ROWS_BY_COMPUTER_GROUP ) ;
			stmt.setLong( 1, computerGroupId);
			stmt.executeUpdate() ;				
		} catch ( SQLException e ) {
			throw SqlUtility.sqlToSlmException( e ) ;
		} finally {
			DBUtility.close( stmt ) ;
		}		
		LT.exit( CLASS_NAME, "deleteByComputerGroup" ) ;		
	}
	
	private final static String SQL_REMOVE_ROWS_BY_COMPUTER_GROUP =
		"delete from " +
		TABLE_NAME +
		" where " +
		" computer_group_id = ?" +
		semicolonForMSSQL();

	/*
	 *  Removing from the part_numbers_matched table, data for deleted computer groups.
	 */
	private final static String SQL_REMOVE_OBSOLETE_ROWS_FROM_PART_NUMBERS_MATCHED_2 =
		" delete from " +
		TABLE_NAME +
		" where computer_group_id not in " +
		"(select distinct(id) from dbo.computer_groups)" +
		  semicolonForMSSQL();

	/*
	 * Removing from part numbers matched, all pairs (product-ID, metric ID) which are no longer in the 
	 * current part numbers.
	 * All entitled products are not deleted, independently of whether they are in current part numbers or not. 
	 */
	private final static String SQL_REMOVE_OBSOLETE_ROWS_FROM_PART_NUMBERS_MATCHED_3 =
		" delete " + (isDB2() ? "" : "pnm") +
		" from sam.part_numbers_matched pnm" +
		" where not exists ( " +
		" select p.product_id, \t" +
		"p.metric_id " +
		" from adm.part_numbers p," +
		" adm.current_part_numbers cpn" +
		" where cpn.part_number = p.part_number" +
		" and pnm.product_id = p.product_id" +
		" and pnm.metric_id = p.metric_id" +
		" group by p.product_id, p.metric_id) " +
		" and (pnm.is_entitled is null or pnm.is_entitled <> 1) ";		

	/**
	 * Depends on running after the clearing update, which is what sets part_numbers to null for
	 * pairs that no longer match.
	 */
	private final static String SQL_REMOVE_OBSOLETE_ROWS_FROM_PART_NUMBERS_MATCHED_FOR_UI_ACTION =
		" delete from sam.part_numbers_matched " +
		" where " + " part_numbers is null and (is_entitled is null or is_entitled <> 1) ";
	
	/**
	 * The correlated subquery matches on product and metric only, not on the computer group. A row
	 * therefore keeps its list as long as any group still has a current part number for that pair.
	 */
	private final static String SQL_CLEAR_PART_NUMBERS_COLUMN_WHEN_NO_MATCHES_FOR_UI_ACTION =
		" update sam.part_numbers_matched " +
		" set part_numbers = null " +
		" where not exists ( " +
		" \tselect p.product_id, p.metric_id " +
		" \tfrom adm.part_numbers p, \t" +
		"adm.current_part_numbers cpn " +
		"\twhere " + 
		"\t\tcpn.part_number = p.part_number and " +
		"\t\tsam.part_numbers_matched.product_id = p.product_id and " +
		"\t\tsam.part_numbers_matched.metric_id = p.metric_id " +
		"\tgroup by p.product_id, p.metric_id) ";
	
	/*
	 * Part numbers of a product, metric and computer group from the software catalog products.
	 * */
	private final String SQL_GET_PART_NUMBERS = "select " +
			"part_numbers, part_numbers_matched " +
			" from sam.software_catalog_products" +
			" where id = ? and metric_id = ? and computer_group_id = ?";
	
	/*
	 * Counts current part numbers whose computer group is missing from the part_numbers_matched table.
	 * */
	private final static String SQL_POSSIBLE_MISSING_PN_COUNT = 
		"select " +
		"count(report_group_id)" +
		" FROM adm.current_part_numbers " +
		" where report_group_id not in " +
		"(select distinct(computer_group_id) from " +
		 PartNumbersMatchedDAO.TABLE_NAME + ")"
		 + semicolonForMSSQL();
	
	public boolean isUpdateRequired() throws SlmException
	{
		LT.enter( CLASS_NAME, "isUpdateRequired" ) ;
		boolean result = true;
		Connection con = null ;
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		try
		{			
			con = getConnection();
			stmt = con.prepareStatement( SQL_POSSIBLE_MISSING_PN_COUNT);
			rs = stmt.executeQuery();
			// A count without group by returns exactly one row, so the result of next() is not
			// checked.
			rs.next();
			// A count above zero means at least one current part number carries a report group
			// absent from the table. For example, a count of 3 gives true and 0 gives false.
			if (rs.getLong(1) == 0)
			{
				result = false;
			}
		} catch ( SQLException e ) {
			throw SqlUtility.sqlToSlmException( e ) ;
		} finally {
			DBUtility.close( stmt ) ;
			DBUtility.close( rs ) ;
		}
		LT.debug("isUpdateRequired returns " + result);
		LT.exit( CLASS_NAME, "isUpdateRequired") ;
		return result;		
	}
	
	public String [] getPartNumbersForProductMetricGroup( 
			long productId, 
			short metricId, 
			long computerGroupId) throws SlmException
	{
		String result[] = null;
		Connection con = null ;
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_GET_PART_NUMBERS);
			stmt.setLong( 1, productId );
			stmt.setShort( 2, metricId );
			stmt.setLong( 3, computerGroupId );
			rs = stmt.executeQuery();
			// If no row matches, the method returns null. Otherwise it returns a two-element
			// array: index 0 holds part_numbers and index 1 holds part_numbers_matched, and either
			// may be null. Only the first row is read.
			if ( rs.next())
			{
				result = new String[2];
				result[0] = rs.getString(1);
				result[1] = rs.getString(2);
				
			}
		} catch ( SQLException e ) {
			throw SqlUtility.sqlToSlmException( e ) ;
		} finally {
			DBUtility.close( stmt ) ;
			DBUtility.close( rs ) ;
		}		
		return result;		
	}
	
	/**
	 * distinct collapses several part numbers of the same product, metric and group into one
	 * source row, because a merge fails when one target row matches more than one source row.
	 */
	private final static String SQL_UPDATE_PART_NUMBERS_MATCHED_SET_ENTITLED =
		" merge into " +		
		PartNumbersMatchedDAO.TABLE_NAME +
		" pnm " +
		" using ( " +
		" \tselect " +
		"\t\tdistinct " +
		"\t\tp.product_id, " +
		"\t\tp.metric_id, " +
		"\t\tcpn.report_group_id as computer_group_id " +
		" \tfrom adm.part_numbers p " +
		" \tjoin adm.current_part_numbers cpn on cpn.part_number = p.part_number " +
		" \twhere cpn.last_modified = (select max(created_at) from dbo.imports) " +
		" ) as tmp " +
		" on " +
		"    pnm.product_id = tmp.product_id " +
		"    and pnm.metric_id = tmp.metric_id " +
		"    and pnm.computer_group_id = tmp.computer_group_id " +
		" when matched then " +
		"   update set pnm.is_entitled = 1 " +
			semicolonForMSSQL();

	
	public void createAuditTrails( long sessionKey, long userId, int actionType) throws SlmException
	{
		LT.enter( CLASS_NAME, "createAuditTrails" ) ;		
		Connection con = null ;
		PreparedStatement stmt = null ;
		try {
			con = getConnection() ;
			// Writes one audit row per session row that joins to both a software title and an
			// existing computer group; the inner joins skip session rows that lack either. The
			// bindings are user id, action type and session key, in that order.
			stmt = con.prepareStatement(SQL_INSERT_AUDIT_TRAILS_FOR_ENTITLEMENTS);
			stmt.setLong( 1, userId ) ;
			stmt.setLong( 2, actionType ) ;
			stmt.setLong( 3, sessionKey ) ;
			stmt.executeUpdate() ;
			stmt.close();
		} catch ( SQLException e ) {
			throw SqlUtility.sqlToSlmException( e ) ;
		} finally {
			DBUtility.close( stmt ) ;
		}
		LT.exit( CLASS_NAME, "createAuditTrails" ) ;
	}
	
	
	public void entitleProducts(long sessionKey) throws SlmException
	{
		LT.enter( CLASS_NAME, "entitleProduct" ) ;
		// The session table is augmented first, so the merge also covers the warm standby partner
		// of each internal PVU or VPC row, and the reverse. For example, a session row for product
		// 7 with INTERNAL_PVU gains a PVU_WARM_STANDBY row only if sam.products_metrics lists
		// product 7 with that metric. The merge on all four keys avoids adding duplicates.
		update(SQL_AUGMENT_SESSION_TABLE_WITH_WARM_STANDBY_RECORED_IF_NEEDED, sessionKey);
		// Each statement has a single parameter, the session key, so the same key reaches both.
		update(SQL_MERGE_ENTITLEMENT, sessionKey);
		LT.exit( CLASS_NAME, "entitleProduct" ) ;		
	}
	
	public void clearEntitlementForProducts( long sessionKey ) throws SlmException
	{
		LT.enter( CLASS_NAME, "clearEntitlementForProduct" ) ;		
		// Augmenting here means that clearing an entitlement also removes the paired warm standby
		// or internal row.
		update(SQL_AUGMENT_SESSION_TABLE_WITH_WARM_STANDBY_RECORED_IF_NEEDED, sessionKey);
		// Deletes the whole row, including any part_numbers list it holds, not just the
		// is_entitled flag.
		update(SQL_DELETE_ENTITLEMENT, sessionKey);	
		LT.exit( CLASS_NAME, "clearEntitlementForProduct" ) ;		
	}
	
	

}
