/*
 * Stores which software users belong to which expanded usage facts in a set of sam tables, and
 * removes that data again. Each name is stored once in one of three name tables, and a detail row
 * combines the three name ids; the synchronized getOrInsert methods look these ids up or insert
 * them. Relation rows then tie a detail id to a fact with start and end times: insertUsersPerFact
 * opens them with the maximum end timestamp, getLastUsersForComputer reads the latest ones per
 * fact of one computer, and updateUsers writes their end times. The delete methods purge old
 * relations and details, or all user data, in committed runs.
 */
package com.ibm.license.mgmt.dao.slmtag;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBTransformUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.database.DBDateUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Each method gets its connection from getConnection and commits any change it makes before
 * returning; statements and result sets are closed in finally blocks.
 */
public class SoftwareUsersDAO extends DAO{
	
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Source name passed to LT.warning when a batch fails.
	 */
	private static final String CLASS_NAME = SoftwareUsersDAO.class.getName();
	
	/**
	 * Fully qualified table names; deleteAllUserData truncates all five.
	 */
	public static final String USER_UNIQUE_NAMES_TABLE  			= "sam.user_unique_names";
	public static final String USER_ALTERNATIVE_NAMES_TABLE  		= "sam.user_alternative_names";
	public static final String USER_GROUP_NAMES_TABLE  				= "sam.user_group_names";
	public static final String SOFTWARE_USER_DETAILS_TABLE  		= "sam.software_user_details";
	public static final String SOFTWARE_USERS_PER_FACTS  			= "sam.software_users_per_facts";
	
	
	/**
	 * Rows per insert or update batch before a mid-loop executeBatch and commit; see the flush
	 * test in insertUsersPerFact.
	 */
	private static final int BATCH_SIZE = 1000000;
	/**
	 * Upper bound of rows per delete statement; the age-based deletes keep looping only while a
	 * run removes exactly this many.
	 */
	private static final int DELETE_BATCH_SIZE = 100000;
	
	/**
	 * Lookup by exact name; the three name tables use this same shape of lookup and insert.
	 */
	private static final String SQL_GET_UNIQUE_NAME =
		" select id from " + USER_UNIQUE_NAMES_TABLE + " " +
		DBTransformUtility.withUrMSSQL() + " where" +
		" name = ? " + DBTransformUtility.withUrDB2();
	
	private static final String SQL_INSERT_USER_UNIQUE_NAMES =
		" insert into " + USER_UNIQUE_NAMES_TABLE + 
		" ( name ) values ( ? ) ";

	private static final String SQL_GET_ALTERNATIVE_NAME =
		" select id from " + USER_ALTERNATIVE_NAMES_TABLE + " " +
		DBTransformUtility.withUrMSSQL() + " where" +
		" name = ? " + DBTransformUtility.withUrDB2();
	
	private static final String SQL_INSERT_USER_ALTERNATIVE_NAMES =
		" insert into " + USER_ALTERNATIVE_NAMES_TABLE + 
		" ( name ) values ( ? ) ";

	private static final String SQL_GET_GROUP_NAME =
		" select id from " + USER_GROUP_NAMES_TABLE + " " +
		DBTransformUtility.withUrMSSQL() + " where" +
		" name = ? " + DBTransformUtility.withUrDB2();
	
	private static final String SQL_INSERT_USER_GROUP_NAMES =
		" insert into " + USER_GROUP_NAMES_TABLE + 
		" ( name ) values ( ? ) ";

	/**
	 * Finds a detail row by its three name ids; used only when the alternative id is not null.
	 */
	private static final String SQL_GET_DETAILS =
		" select id from " + SOFTWARE_USER_DETAILS_TABLE + " " +
		DBTransformUtility.withUrMSSQL() + " where" +
		" user_unique_name_id = ? " +
		" and user_alternative_name_id = ? " +
		" and user_group_name_id = ? " + DBTransformUtility.withUrDB2();
	/**
	 * Variant for a missing alternative name: in SQL a comparison with a bound null is never true,
	 * so 'is null' is needed to find rows stored without one.
	 */
	private static final String SQL_GET_DETAILS_NULLABLE =
		" select id from " + SOFTWARE_USER_DETAILS_TABLE + " " +
		DBTransformUtility.withUrMSSQL() + " where" +
		" user_unique_name_id = ? " +
		" and user_alternative_name_id is null " +
		" and user_group_name_id = ? " + DBTransformUtility.withUrDB2();
	
	private static final String SQL_INSERT_SOFTWARE_USER_DETAILS =
		" insert into " + SOFTWARE_USER_DETAILS_TABLE + 
		" ( user_unique_name_id, user_alternative_name_id, user_group_name_id ) " +
		"values ( ?, ?, ? ) ";
	
	/**
	 * software_user_id is a detail row id; end_time is bound to the maximum end timestamp on
	 * insert and later replaced through SQL_UPDATE_USERS.
	 */
	private static final String SQL_INSERT_SOFTWARE_USERS_PER_FACTS =
		" insert into " + SOFTWARE_USERS_PER_FACTS + 
		" ( software_user_id, expanded_usage_fact_id, start_time, end_time ) " +
		"values ( ?, ?, ?, ? ) ";
	
	/**
	 * Sets the end time of one relation row, addressed by the relation's own id, not by the detail
	 * id.
	 */
	private static final String SQL_UPDATE_USERS =
		" update " + SOFTWARE_USERS_PER_FACTS + " " +
		" set end_time = ? " +
		" where id = ? ";
	
	/**
	 * The max_users subquery keeps the relations of one computer, one row per detail id and end
	 * time, taking the highest relation id, fact id and start time of each group separately. The
	 * outer query joins each kept row to its fact, detail and names, left joining alternative
	 * names so details without one still appear with a null name. The select list order must match
	 * createSoftwareUserVOFromResultSet.
	 */
	private static final String SQL_GET_LAST_USERS_FOR_COMPUTER_FACTS = 
		"with max_users ( " + 
    	"\tid, "+
    	"\tsoftware_user_id, " + 
    	"\texpanded_usage_fact_id, " + 
    	"\tstart_time, " + 
    	"\tend_time " + 
    	" ) " + 
    	" as " + 
    	" ( " + 
    	" \tselect " + 
    	"\tmax(uf.id) as id, " + 
    	"\tsoftware_user_id as software_user_id, " + 
    	"\tmax(expanded_usage_fact_id) as expanded_usage_fact_id, " + 
    	"\tmax(start_time) as start_time, " + 
    	"\tmax(end_time) as end_time " + 
    	"\tfrom " + SOFTWARE_USERS_PER_FACTS + " uf " + 
    	"\tjoin sam.expanded_usage_facts f on uf.expanded_usage_fact_id = f.id " + 
    	"\tgroup by software_user_id, end_time, computer_id " + 
    	"\thaving computer_id = ? " +
    	" ) " + 
    	" select " + 
    	" \tf.id as fact_id, " + 
    	" \tsupf.id as relation_id, " + 
    	" \tuun.name as user_unique_name, " + 
    	" \tuan.name as user_alternative_name, " + 
    	" \tugn.name as user_group_name, " +
    	"\tsupf.start_time, " +
    	"\tsupf.end_time " + 
    	" from sam.expanded_usage_facts f " + 
    	" join max_users supf on f.id = supf.expanded_usage_fact_id " + 
    	" join " + SOFTWARE_USER_DETAILS_TABLE + " sud on supf.software_user_id = sud.id " +
    	" join " + USER_UNIQUE_NAMES_TABLE + " uun on sud.user_unique_name_id = uun.id " +
    	" left join " + USER_ALTERNATIVE_NAMES_TABLE + " uan on sud.user_alternative_name_id = uan.id " +
    	" join " + USER_GROUP_NAMES_TABLE + " ugn on sud.user_group_name_id = ugn.id ";
	

	/**
	 * Deletes detail rows referenced by relations that ended before the bound time. The inner
	 * filter on ids still present in the detail table keeps a later run from picking ids already
	 * deleted, since the relation rows pointing at them remain.
	 */
	private static final String SQL_DELETE_OLD_USERS =
		" delete from " + SOFTWARE_USER_DETAILS_TABLE + " where id in " +
		" ( " +
		" \tselect distinct " + getTopRows(DELETE_BATCH_SIZE) +
		" \t\tsoftware_user_id " +
		"  \tfrom " + SOFTWARE_USERS_PER_FACTS +
		" \twhere end_time < ? " +
		" \tand software_user_id in ( select id from " + SOFTWARE_USER_DETAILS_TABLE + " ) " +
		fetchFirstRows(DELETE_BATCH_SIZE) +
		" ) ";

	/**
	 * Deletes relation rows whose end time is before the bound time, at most DELETE_BATCH_SIZE per
	 * run.
	 */
	private static final String SQL_DELETE_OLD_USERS_PER_FACTS =
		" delete from " + SOFTWARE_USERS_PER_FACTS + " where id in " +
		" ( " +
		" \tselect " + getTopRows(DELETE_BATCH_SIZE) +
		"\t\tid " +
		" \tfrom " + SOFTWARE_USERS_PER_FACTS +
		" \twhere end_time < ? " +
		fetchFirstRows(DELETE_BATCH_SIZE) +
		" ) ";
	
	/**
	 * Deletes values of facts linked to any user relation; the rollups and facts statements below
	 * find their rows through the same join, so the relation table must still hold its rows when
	 * they run.
	 */
	private static final String SQL_DELETE_ALL_USERS_VALUES =
		" delete from sam.expanded_usage_values where fact_id in " +
		" ( " +
		" \tselect " + getTopRows(DELETE_BATCH_SIZE) +
		"\t\teuv.fact_id " +
		"   from sam.expanded_usage_values euv " +
		" \tjoin " + SOFTWARE_USERS_PER_FACTS + " supf on " +
		"euv.fact_id = supf.expanded_usage_fact_id " +
		fetchFirstRows(DELETE_BATCH_SIZE) +
		" ) ";

	private static final String SQL_DELETE_ALL_USERS_ROLLUPS =
		" delete from sam.expanded_usage_rollups where fact_id in " +
		" ( " +
		" \tselect " + getTopRows(DELETE_BATCH_SIZE) +
		"\t\teur.fact_id " +
		"   from sam.expanded_usage_rollups eur " +
		" \tjoin " + SOFTWARE_USERS_PER_FACTS + " supf on " +
		"eur.fact_id = supf.expanded_usage_fact_id " +
		fetchFirstRows(DELETE_BATCH_SIZE) +
		" ) ";

	private static final String SQL_DELETE_ALL_USERS_FACTS =
		" delete from sam.expanded_usage_facts where id in " +
		" ( " +
		" \tselect " + getTopRows(DELETE_BATCH_SIZE) +
		"\t\teuf.id " +
		"   from sam.expanded_usage_facts euf " +
		" \tjoin " + SOFTWARE_USERS_PER_FACTS + " supf on " +
		"euf.id = supf.expanded_usage_fact_id " +
		fetchFirstRows(DELETE_BATCH_SIZE) +
		" ) ";
	
	/**
	 * Returns the id of the name, inserting it first when the lookup finds no row. Being
	 * synchronized on this DAO serializes the lookup and insert for callers sharing this instance,
	 * so two of them cannot both miss and insert the same name. A found id returns at once without
	 * a commit; a new one is committed. -1 is returned when the insert yields no generated key.
	 */
	public synchronized Long getOrInsertUniqueName( String name ) throws SlmException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Long theId = new Long ( -1L );
        
        try {
            con = getConnection();
            
            // get the id, if it exists.
            stmt = con.prepareStatement( SQL_GET_UNIQUE_NAME );
            DBUtility.setOptDbString( stmt, 1, name );
            rs = stmt.executeQuery();
            // Only the first matching row is used.
            if ( rs.next() ) {
            	theId = DBUtility.getOptLong( rs, 1 );
                return theId;
            }
            
            // add the name
            DBUtility.close( stmt );
            // The lookup statement is closed before the variable is reused for the insert, because
            // finally closes only the last statement held.
            stmt = con.prepareStatement( SQL_INSERT_USER_UNIQUE_NAMES,
                                         Statement.RETURN_GENERATED_KEYS );
            DBUtility.setOptDbString( stmt, 1, name );
            stmt.executeUpdate();
            
            // The empty lookup result set is closed before rs takes the generated keys.
            DBUtility.close( rs );
            rs = stmt.getGeneratedKeys();
            if ( rs.next() ) {
            	theId = DBUtility.getOptLong( rs, 1 );
            }
            // Commit happens only on the insert path; the found-id path returned above.
            con.commit();
        }
        catch( SQLException e ) { throw SqlUtility.sqlToSlmException( e ); }
        finally {
            DBUtility.close( stmt );
            DBUtility.close( rs );
        }
        
        return theId;
    }

	/**
	 * Same lookup-or-insert as getOrInsertUniqueName for alternative names, except that a null
	 * name returns null without touching the database; that null later selects the 'is null'
	 * detail lookup in getOrInsertDetails.
	 */
	public synchronized Long getOrInsertAlternativeName( String name ) throws SlmException {

		if (name == null)
			return null;
		
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Long theId = new Long ( -1L );
        
        try {
            con = getConnection();
            
            // get the id, if it exists.
            stmt = con.prepareStatement( SQL_GET_ALTERNATIVE_NAME );
            DBUtility.setOptDbString( stmt, 1, name );
            rs = stmt.executeQuery();
            if ( rs.next() ) {
            	theId = DBUtility.getOptLong( rs, 1 );
                return theId;
            }
            
            // add the name
            DBUtility.close( stmt );
            stmt = con.prepareStatement( SQL_INSERT_USER_ALTERNATIVE_NAMES,
                                         Statement.RETURN_GENERATED_KEYS );
            DBUtility.setOptDbString( stmt, 1, name );
            stmt.executeUpdate();
            
            DBUtility.close( rs );
            rs = stmt.getGeneratedKeys();
            if ( rs.next() ) {
            	theId = DBUtility.getOptLong( rs, 1 );
            }
            con.commit();
        }
        catch( SQLException e ) { throw SqlUtility.sqlToSlmException( e ); }
        finally {
            DBUtility.close( stmt );
            DBUtility.close( rs );
        }
        
        return theId;
    }
	
	/**
	 * Same lookup-or-insert as getOrInsertUniqueName for group names; unlike the alternative name,
	 * null gets no special case here.
	 */
	public synchronized Long getOrInsertGroupName( String name ) throws SlmException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Long theId = new Long ( -1L );
        
        try {
            con = getConnection();
            
            // get the id, if it exists.
            stmt = con.prepareStatement( SQL_GET_GROUP_NAME );
            DBUtility.setOptDbString( stmt, 1, name );
            rs = stmt.executeQuery();
            if ( rs.next() ) {
            	theId = DBUtility.getOptLong( rs, 1 );
                return theId;
            }
            
            // add the name
            DBUtility.close( stmt );
            stmt = con.prepareStatement( SQL_INSERT_USER_GROUP_NAMES,
                                         Statement.RETURN_GENERATED_KEYS );
            DBUtility.setOptDbString( stmt, 1, name );
            stmt.executeUpdate();
            
            DBUtility.close( rs );
            rs = stmt.getGeneratedKeys();
            if ( rs.next() ) {
            	theId = DBUtility.getOptLong( rs, 1 );
            }
            con.commit();
        }
        catch( SQLException e ) { throw SqlUtility.sqlToSlmException( e ); }
        finally {
            DBUtility.close( stmt );
            DBUtility.close( rs );
        }
        
        return theId;
    }
	
	/**
	 * Returns the id of the detail row for the three name ids, inserting it when missing, with the
	 * same synchronization, commit and -1 rules as the name methods.
	 */
	public synchronized Long getOrInsertDetails( Long userUniqueNameId, Long userAlternativeNameId, Long userGroupNameId ) throws SlmException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Long theId = new Long ( -1L );
        
        try {
            con = getConnection();
            
            // get the id, if it exists.
            if ( userAlternativeNameId == null ) {
	            stmt = con.prepareStatement( SQL_GET_DETAILS_NULLABLE );

	            DBUtility.setLong( stmt, 1, userUniqueNameId );
	            DBUtility.setLong( stmt, 2, userGroupNameId );
            }
            else {
	            stmt = con.prepareStatement( SQL_GET_DETAILS );

	            DBUtility.setLong( stmt, 1, userUniqueNameId );
	            DBUtility.setLong( stmt, 2, userAlternativeNameId );
	            DBUtility.setLong( stmt, 3, userGroupNameId );
            }
            rs = stmt.executeQuery();
            if ( rs.next() ) {
            	theId = DBUtility.getOptLong( rs, 1 );
                return theId;
            }
            
            // add the details
            DBUtility.close( stmt );
            stmt = con.prepareStatement( SQL_INSERT_SOFTWARE_USER_DETAILS,
                                         Statement.RETURN_GENERATED_KEYS );

            // The insert binds all three ids through setOptLong in the same positions whether or
            // not the alternative id is null, while the lookup binds only the ids it compares.
            DBUtility.setOptLong( stmt, 1, userUniqueNameId );
            DBUtility.setOptLong( stmt, 2, userAlternativeNameId );
            DBUtility.setOptLong( stmt, 3, userGroupNameId );
            stmt.executeUpdate();
            
            DBUtility.close( rs );
            rs = stmt.getGeneratedKeys();
            if ( rs.next() ) {
            	theId = DBUtility.getOptLong( rs, 1 );
            }
            con.commit();
        }
        catch( SQLException e ) { throw SqlUtility.sqlToSlmException( e ); }
        finally {
            DBUtility.close( stmt );
            DBUtility.close( rs );
        }
        
        return theId;
    }
	
	/**
	 * Opens one relation row per user, binding getId as the detail id and getFactId as the fact,
	 * with the maximum end timestamp as end time. An empty set returns without a connection.
	 * Because the set relies on SoftwareUserVO.equals, users with the same computer id and names
	 * count once even when their fact ids differ.
	 */
	public void insertUsersPerFact(Set<SoftwareUserVO> users) throws SlmException {

		if (users.size() == 0)
			return;
		
		Connection con = null;
        PreparedStatement stmt = null;
		ResultSet rs = null;
		Iterator<SoftwareUserVO> iUsers = users.iterator();

        try {
            con = getConnection();
            stmt = con.prepareStatement( SQL_INSERT_SOFTWARE_USERS_PER_FACTS );

            SoftwareUserVO user;
            int internalCounter = 0;
            while( iUsers.hasNext() ) {
                user = iUsers.next();
                DBUtility.setLong( stmt, 1, user.getId() );
                DBUtility.setLong( stmt, 2, user.getFactId() );
                DBUtility.setGmtTimestamp( stmt, 3, user.getStartTime() );
                DBUtility.setGmtTimestamp( stmt, 4, DBDateUtility.GMT_MAX_END_TIMESTAMP );
                
                stmt.addBatch();
                internalCounter++;

                // for large inserts, we want to take the batch and shove it to the database.
                if ( ( (internalCounter + 1) % BATCH_SIZE ) == 0 ) {
	                stmt.executeBatch();
	                con.commit();
	                stmt.clearBatch();
                }
            }

            // now execute again.
            stmt.executeBatch();
            // Commits the rows of the final executeBatch, which holds everything added since the
            // last flush, or all rows when no flush happened.
            con.commit();
            
        }
        catch( SQLException e ) {
        	// A JDBC driver can chain the cause of a failed batch as the next exception; when
        	// present it is logged and converted instead of the outer one.
        	SQLException e2 = e.getNextException();
        	if ( e2 != null ) {
                LT.warning( CLASS_NAME, "Error while executing insert values batch - " + e2.getMessage() );
                throw SqlUtility.sqlToSlmException(e2);
        	}
            else {
                LT.warning( CLASS_NAME, "Error while executing insert values batch - " + e.getMessage() );
        		throw SqlUtility.sqlToSlmException(e);
        	}
        }
        finally {
            DBUtility.close( stmt );
            DBUtility.close( rs );
        }
    }
	
	/**
	 * Each returned user's id is the relation row id, the form updateUsers expects, and its
	 * computerId is left unset. A later row with the same user key under one fact replaces the
	 * earlier one; a computer with no relations yields an empty map.
	 */
	public HashMap<Long, HashMap<String, SoftwareUserVO>> getLastUsersForComputer( Long computerId ) throws SlmException {
		// gets the latest users of every fact of the given computer in one query,
		// keyed by fact id and then by user key.
		
        HashMap<Long, HashMap<String, SoftwareUserVO>> ret = new HashMap<Long, HashMap<String, SoftwareUserVO>>();
		Connection con = null;
		PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
			con = getConnection();

            stmt = con.prepareStatement( SQL_GET_LAST_USERS_FOR_COMPUTER_FACTS );
            DBUtility.setLong( stmt, 1, computerId );
            rs = stmt.executeQuery();
            while( rs.next() )  {
            	// Columns start at 1, in the order of the select list.
            	SoftwareUserVO user = createSoftwareUserVOFromResultSet( rs, 1 );
            	
            	String userKey = user.getUserKey();
            	Long factId = user.getFactId();
            	
            	if (ret.containsKey(factId))
            		ret.get(factId).put(userKey, user);
            	else {
            		HashMap<String, SoftwareUserVO> map = new HashMap<String, SoftwareUserVO>();
            		map.put(userKey, user);
            		ret.put(factId, map);
                }
            }
        }
        catch( SQLException e ) { throw SqlUtility.sqlToSlmException( e ); }
        finally {
            DBUtility.close( stmt );
            DBUtility.close( rs );
        }

        return ret;
	}
	
	/**
	 * Writes each user's end time to the relation row named by getId, which must be a relation id
	 * such as those loaded by getLastUsersForComputer. Batching, flush threshold and error
	 * unwrapping follow insertUsersPerFact; an empty collection returns without a connection.
	 */
	public void updateUsers(Collection<SoftwareUserVO> users) throws SlmException {

		if (users.size() == 0)
			return;
		
		Connection con = null;
        PreparedStatement stmt = null;
		Iterator<SoftwareUserVO> iUsers = users.iterator();

        try {
            con = getConnection();
            stmt = con.prepareStatement( SQL_UPDATE_USERS );

            SoftwareUserVO user;
            int internalCounter = 0;
            while( iUsers.hasNext() ) {
                user = iUsers.next();
                DBUtility.setGmtTimestamp( stmt, 1, user.getEndTime() );
                DBUtility.setLong( stmt, 2, user.getId() );
                
                stmt.addBatch();
                internalCounter++;

                // for large updates, we want to take the batch and shove it to the database.
                if ( ( (internalCounter + 1) % BATCH_SIZE ) == 0 ) {
	                stmt.executeBatch();
	                con.commit();
	                stmt.clearBatch();
                }
            }

            // now execute again.
            stmt.executeBatch();
            con.commit();
            
        }
        catch( SQLException e ) {
        	SQLException e2 = e.getNextException();
        	if ( e2 != null ) {
                LT.warning( CLASS_NAME, "Error while executing update values batch - " + e2.getMessage() );
                throw SqlUtility.sqlToSlmException(e2);
        	}
            else {
                LT.warning( CLASS_NAME, "Error while executing update values batch - " + e.getMessage() );
        		throw SqlUtility.sqlToSlmException(e);
        	}
        }
        finally {
            DBUtility.close( stmt );
        }
    }
	
	/**
	 * Deletes, in batches, the user/fact relations that ended before the given time.
	 * @throws SlmException
	 */
	public boolean deleteUsersPerFactsOlderThen(Date time) throws SlmException {

		
		// Repeats the capped delete, committing after each run that removed rows, and stops at the
		// first run removing fewer than DELETE_BATCH_SIZE: 250,000 old rows go as 100,000, 100,000
		// and 50,000, while exactly 200,000 needs a third run that removes 0. Returns whether any
		// run removed rows.
		Connection con = null;
        PreparedStatement stmtDelete = null;
        
        boolean somethingWasRemoved = false;
		
        try {
			con = getConnection();
            stmtDelete = con.prepareStatement( SQL_DELETE_OLD_USERS_PER_FACTS );
            DBUtility.setGmtTimestamp( stmtDelete, 1, time );

            int deletedCount = 0;
            do {
            	deletedCount = stmtDelete.executeUpdate();
            	if ( deletedCount > 0 ) {
            		somethingWasRemoved = true;
            		con.commit();
            	}
            } while ( deletedCount == DELETE_BATCH_SIZE );
            
	        con.commit();
        }
        catch( SQLException e ) { throw SqlUtility.sqlToSlmException( e );	}
        finally {
            DBUtility.close( stmtDelete );
        }
        
        return somethingWasRemoved;
	}
	
	/**
	 * Deletes, in batches, the user details referenced by relations that ended before the given time.
	 * @throws SlmException
	 */
	public boolean deleteUsersOlderThen(Date time) throws SlmException {

		// Runs SQL_DELETE_OLD_USERS with the same loop as deleteUsersPerFactsOlderThen. It finds
		// detail ids through relation rows, so for the same time it must run before that method;
		// afterwards no old relation rows are left to match.
		Connection con = null;
        PreparedStatement stmtDelete = null;
        
        boolean somethingWasRemoved = false;
		
        try {
			con = getConnection();
            stmtDelete = con.prepareStatement( SQL_DELETE_OLD_USERS );
            DBUtility.setGmtTimestamp( stmtDelete, 1, time );

            int deletedCount = 0;
            do {
            	deletedCount = stmtDelete.executeUpdate();
            	if ( deletedCount > 0 ) {
            		somethingWasRemoved = true;
            		con.commit();
            	}
            } while ( deletedCount == DELETE_BATCH_SIZE );
            
	        con.commit();
        }
        catch( SQLException e ) { throw SqlUtility.sqlToSlmException( e );	}
        finally {
            DBUtility.close( stmtDelete );
        }
        
        return somethingWasRemoved;
	}
	
	/**
	 * Unlike the age-based deletes, loops until a run removes nothing, so it always ends with one
	 * empty run; each non-empty run is committed.
	 */
	public boolean deleteAllUserValues() throws SlmException {

		Connection con = null;
        PreparedStatement stmtDelete = null;
        
        boolean somethingWasRemoved = false;
		
        try {
			con = getConnection();
            stmtDelete = con.prepareStatement( SQL_DELETE_ALL_USERS_VALUES );

            int deletedCount = 0;
            do {
            	deletedCount = stmtDelete.executeUpdate();
            	if ( deletedCount > 0 ) {
            		somethingWasRemoved = true;
            		con.commit();
            	}
            } while ( deletedCount > 0 );
            
	        con.commit();
        }
        catch( SQLException e ) { throw SqlUtility.sqlToSlmException( e );	}
        finally {
            DBUtility.close( stmtDelete );
        }
        
        return somethingWasRemoved;
	}
	
	/**
	 * Same loop as deleteAllUserValues for facts linked to user relations; deleteAllUserData runs
	 * it after the values and rollups deletes.
	 */
	public boolean deleteAllUserFacts() throws SlmException {

		Connection con = null;
        PreparedStatement stmtDelete = null;
        
        boolean somethingWasRemoved = false;
		
        try {
			con = getConnection();
            stmtDelete = con.prepareStatement( SQL_DELETE_ALL_USERS_FACTS );

            int deletedCount = 0;
            do {
            	deletedCount = stmtDelete.executeUpdate();
            	if ( deletedCount > 0 ) {
            		somethingWasRemoved = true;
            		con.commit();
            	}
            } while ( deletedCount > 0 );
            
	        con.commit();
        }
        catch( SQLException e ) { throw SqlUtility.sqlToSlmException( e );	}
        finally {
            DBUtility.close( stmtDelete );
        }
        
        return somethingWasRemoved;
	}
	
	/**
	 * Same loop as deleteAllUserValues for rollups of facts linked to user relations.
	 */
	public boolean deleteAllUserRollups() throws SlmException {

		Connection con = null;
        PreparedStatement stmtDelete = null;
        
        boolean somethingWasRemoved = false;
		
        try {
			con = getConnection();
            stmtDelete = con.prepareStatement( SQL_DELETE_ALL_USERS_ROLLUPS );

            int deletedCount = 0;
            do {
            	deletedCount = stmtDelete.executeUpdate();
            	if ( deletedCount > 0 ) {
            		somethingWasRemoved = true;
            		con.commit();
            	}
            } while ( deletedCount > 0 );
            
	        con.commit();
        }
        catch( SQLException e ) { throw SqlUtility.sqlToSlmException( e );	}
        finally {
            DBUtility.close( stmtDelete );
        }
        
        return somethingWasRemoved;
	}
	
	/**
	 * Deletes the user related values, rollups and facts and truncates all user tables.
	 * @throws SlmException
	 */
	public boolean deleteAllUserData() throws SlmException {

		// Values and rollups go before facts, and all three before any truncate, because each
		// finds its rows through the relation table. The tables are then truncated from relations
		// down to the name tables, the reverse of the references the joins follow, each committed
		// on its own. Returns true whenever no exception is raised.
		Connection con = null;
        PreparedStatement stmtDelete = null;
		
        try {
			con = getConnection();
            
            deleteAllUserValues();
            deleteAllUserRollups();
            deleteAllUserFacts();
            
            String [] userTables = { SOFTWARE_USERS_PER_FACTS,
            						 SOFTWARE_USER_DETAILS_TABLE, 
            						 USER_UNIQUE_NAMES_TABLE, 
            						 USER_ALTERNATIVE_NAMES_TABLE, 
            						 USER_GROUP_NAMES_TABLE };
            
            for ( String table : userTables ) {
	            // truncateTable builds the statement text for the table; each statement is closed
	            // right after use, so only a failing one is left for finally.
	            stmtDelete = con.prepareStatement( truncateTable(table) );
	            stmtDelete.executeUpdate();
	            DBUtility.close( stmtDelete );
		        con.commit();
            }
        }
        catch( SQLException e ) { throw SqlUtility.sqlToSlmException( e );	}
        finally {
            DBUtility.close( stmtDelete );
        }
        
        return true;
	}
	
	/**
	 * Reads seven consecutive columns starting at position i: fact id, relation id, the three
	 * names, start and end time. The alternative name can be null because of the left join.
	 */
	private SoftwareUserVO createSoftwareUserVOFromResultSet( ResultSet rs, int i ) throws SQLException {
    	SoftwareUserVO val = new SoftwareUserVO();

    	val.setFactId( DBUtility.getLong( rs, i++ ) );
        val.setId( DBUtility.getLong( rs, i++ ) );

        val.setUserUniqueName(  DBUtility.getString( rs, i++ ) );
        val.setUserAlternativeName(  DBUtility.getString( rs, i++ ) );
        val.setUserGroupName(  DBUtility.getString( rs, i++ ) );
        
        val.setStartTime( DBUtility.getGmtTimestampAsDate( rs, i++ ) );
        val.setEndTime( DBUtility.getGmtTimestampAsDate( rs, i++ ) );
        
        return val;
    }
	
	/**
	 * Carries one user of one fact. Identity in sets and maps rests on the computer id and the
	 * three names; id, fact id and times take no part.
	 */
	public static class SoftwareUserVO extends DAO.PersistentVO {

		/**
		 * Prefixes that getUserKey puts before each of the three names.
		 */
		public static final String USER_UNIQUE_KEY      = "UUN:";
		public static final String USER_ALTERNATIVE_KEY = "UAN:";
		public static final String USER_GROUP_KEY       = "UGN:"; 
		
		/**
		 * Holds a detail id when inserting relations and a relation row id when read by
		 * getLastUsersForComputer.
		 */
		private Long id;
		
		private Long factId;
		private long computerId;
		private String userUniqueName;
		private String userAlternativeName;
		private String userGroupName;
		
		private Date startTime;
		private Date endTime;
		
		/**
		 * Concatenates the names after their prefixes; a null name becomes the text null, so
		 * unique name u1, no alternative name and group g1 give UUN:u1UAN:nullUGN:g1.
		 */
		public String getUserKey()
		{
			String userKey = USER_UNIQUE_KEY + this.getUserUniqueName() + 
			USER_ALTERNATIVE_KEY + this.getUserAlternativeName() +
			USER_GROUP_KEY + this.getUserGroupName();

			return userKey;
		}

		public Long getFactId() {
			return factId;
		}

		public void setFactId(Long factId) {
			this.factId = factId;
		}

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public Date getStartTime() {
			return startTime;
		}

		public void setStartTime(Date startTime) {
			this.startTime = startTime;
		}

		public Date getEndTime() {
			return endTime;
		}

		public void setEndTime(Date endTime) {
			this.endTime = endTime;
		}

		public String getUserUniqueName() {
			return userUniqueName;
		}

		public void setUserUniqueName(String userUniqueName) {
			this.userUniqueName = userUniqueName;
		}

		public String getUserAlternativeName() {
			return userAlternativeName;
		}

		public void setUserAlternativeName(String userAlternativeName) {
			this.userAlternativeName = userAlternativeName;
		}

		public String getUserGroupName() {
			return userGroupName;
		}

		public void setUserGroupName(String userGroupName) {
			this.userGroupName = userGroupName;
		}

		public long getComputerId() {
			return computerId;
		}

		public void setComputerId(long computerId) {
			this.computerId = computerId;
		}

		/**
		 * Valid when the unique and group names are non-null and not blank after trimming; the
		 * alternative name may be missing.
		 */
		public boolean isValid() {
			return 
				!(( userUniqueName == null || userUniqueName.trim().isEmpty() ) || 
				( userGroupName == null || userGroupName.trim().isEmpty()));
		}
		
		/**
		 * Covers the same four fields as equals, so equal objects hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Folds the long into an int by XORing its high and low 32 bits.
			result = prime * result + (int) ( computerId ^ ( computerId >>> 32 ) );
			result = prime * result + ( ( userAlternativeName == null ) ? 0 : userAlternativeName.hashCode() );
			result = prime * result + ( ( userGroupName == null ) ? 0 : userGroupName.hashCode() );
			result = prime * result + ( ( userUniqueName == null ) ? 0 : userUniqueName.hashCode() );
			return result;
		}

		@Override
		public boolean equals( Object obj ) {
			if ( this == obj ) return true;
			if ( obj == null ) return false;
			if ( getClass() != obj.getClass() ) return false;
			SoftwareUserVO other = (SoftwareUserVO)obj;
			if ( computerId != other.computerId ) return false;
			if ( userAlternativeName == null ) {
				if ( other.userAlternativeName != null ) return false;
			}
			else if ( !userAlternativeName.equals( other.userAlternativeName ) ) return false;
			if ( userGroupName == null ) {
				if ( other.userGroupName != null ) return false;
			}
			else if ( !userGroupName.equals( other.userGroupName ) ) return false;
			if ( userUniqueName == null ) {
				if ( other.userUniqueName != null ) return false;
			}
			else if ( !userUniqueName.equals( other.userUniqueName ) ) return false;
			return true;
		}
	}

}
