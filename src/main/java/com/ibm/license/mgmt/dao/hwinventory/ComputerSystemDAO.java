/*
 * Rebuilds sam.computer_system, which links computer ids to server ids with a type of 0, 1 or 2,
 * and refills the helper tables sam.hwm_times and sam.servers. populateComputerSystemsHelpers
 * empties and refills the helpers, then drops, recreates and fills a not-logged work table from
 * sam.current_computer_systems and the licensed nodes. insertNewRowsFromCurrentCompuerSystems and
 * mergeComputerSystemData read that work table, so they depend on it having been built first.
 * setAllToNotCurrent clears is_current and parent_id on every row, and the merge later sets
 * is_current only for rows matching the work table. All SQL is held in static strings, and every
 * public method turns an SQLException into an SlmException.
 */
package com.ibm.license.mgmt.dao.hwinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBTransformUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class assures the maintanance of the table sam.computer_system as well as its helpers the
 * sam.servers and sam.hwm_times
 * 
 */

public class ComputerSystemDAO extends DAO {

    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Type code 0, written by the work-table inserts for a licensed node with no computer_hw row,
     * and for the computer-less row added beside a deleted VM computer.
     */
    private static final short TYPE_HOST_WITHOUT_AGENT = 0;
    /**
     * Type code 1, given to a computer whose open VM relation does not lead to a vm with a parent
     * or a TLM_ layer name, and to every sub-host added by the fourth work-table insert.
     */
    private static final short TYPE_HOST_WITH_AGENT = 1;
    /**
     * Type code 2, given to a computer whose vm, reached through agt_vm_rel, has vm_parent_id set
     * or a layer_name starting with TLM_; only such rows receive a parent_id from SET_PARENT.
     */
    private static final short TYPE_VM = 2;
	

	/**
	 * this defines the logging name for the class
	 */
	private static final String CLASS_NAME = ComputerSystemDAO.class.getName();
	

    /** constant for a temporary table name */
    public static final String CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME =
            notLoggedTablePrefix("sam")
            + "current_computer_systems_with_licenses_table";

    /** SQL statement to create a new not logged table SQL_CREATE_CURRENT_COMPUTER_SYSTEMS_TMP_TABLE */
    private static final String SQL_CREATE_CURRENT_COMPUTER_SYSTEMS_TMP_TABLE =
            createTable(CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME, " ( " +
                    "   computer_id       bigint     not null, " +
                    "   server_id       \tbigint     not null, " +
                    "   type         \t\tsmallint   not null " +
                    " ) ", // the table definition
                    "  not logged initially " // additional information to create table
            );
    /* SQL to create an index on the current computer systems table */
    private static final String SQL_CREATE_INDEX1 = 
            " create index " + indexNamePrefix("sam") 
            + "ccstt_idx1 on " + CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME
            + " ( "
            + "   computer_id "
            + " ) ";
    /* SQL to create an index on the current computer systems table */
    private static final String SQL_CREATE_INDEX2 = 
            " create index " + indexNamePrefix("sam") 
            + "ccstt_idx2 on " + CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME
            + " ( "
            + "   server_id "
            + " ) ";
    /* SQL to create an index on the current computer systems table */
    private static final String SQL_CREATE_INDEX3 = 
            " create index " + indexNamePrefix("sam") 
            + "ccstt_idx3 on " + CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME
            + " ( "
            + "   computer_id, server_id, type "
            + " ) ";
    
    

    /**
     * Base rows, copied unchanged from sam.current_computer_systems; the three later inserts only
     * add rows to them.
     */
    private static final String SQL_POPULATE_CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_1 =
			" insert into " + CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME +
		    " select  computer_id, server_id, type  from sam.current_computer_systems ";

    /**
     * Adds licensed nodes (distinct node_id in sam.server_license_usage) that have no computer_hw
     * row, or whose computer is flagged deleted while the server is absent from
     * sam.current_computer_systems. Only agent relations whose end_time equals
     * DBUtility.printMaxTimestamp() are joined. Example: node 42 with no hardware gives (0, 42,
     * 0); node 43 with deleted computer 77 whose vm has a parent gives (77, 43, 2), and with a
     * plain vm it gives (77, 43, 1).
     */
    private static final String SQL_POPULATE_CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_2 =
			" insert into " + CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME +
	        // build the computer system on servers without computer  
	        " select " +
	        " case when cw.computer_id is null then 0 else cw.computer_id end, " +
	        " sl.node_id, " +
	        " case when cw.computer_id is null then "+ TYPE_HOST_WITHOUT_AGENT +
	            " else " + 
	        " (" + 
	        "    case when vm.vm_parent_id is not null or vm.layer_name like '"+"TLM_"+"%' then "+TYPE_VM+" else "+TYPE_HOST_WITH_AGENT +
	        	" end " +
	        	" ) " +
	        " end " +
	        " from" +
	        " (select distinct node_id from sam.server_license_usage) sl " +
	        " join ibm.node n on n.id = sl.node_id " +
	        " left join ibm.computer_hw cw on cw.node_id = n.id " +
	        " left join ibm.agt_vm_rel rel on rel.agent_id = cw.computer_id " +
	            " and rel.end_time = " + DBUtility.printMaxTimestamp() +
	        " left join ibm.vm vm on vm.id = rel.vm_id " +
            " left join sam.current_computer_systems ccs on ccs.server_id = sl.node_id " +
	        " where cw.computer_id is null or (cw.deleted = 1 and ccs.server_id is null) ";

    /* insert deleted computers for servers that became virtual servers without new tlm virtual server, if required */
    private static final String SQL_POPULATE_CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_3 =
	    		" insert into " + CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME + 
	    		" select " +
	    		" 0, sl.node_id, " +	TYPE_HOST_WITHOUT_AGENT +
		        " from" +
		        " (select distinct node_id from sam.server_license_usage) sl " +
		        " join ibm.node n on n.id = sl.node_id " +
		        " left join ibm.computer_hw cw on cw.node_id = n.id " +
		        " left join ibm.agt_vm_rel rel on rel.agent_id = cw.computer_id " +
	            " and rel.end_time = " + DBUtility.printMaxTimestamp() +
		        " left join ibm.vm vm on vm.id = rel.vm_id " +
	            " left join sam.current_computer_systems ccs on ccs.server_id = sl.node_id " +
		        " where cw.deleted = 1 " +
		        " and ccs.server_id is null " +
		        " and (vm.vm_parent_id is not null or vm.layer_name like '"+"TLM_"+"%') ";

    /* insert subhosts */
    private static final String SQL_POPULATE_CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_4 =
    		" insert into " + CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME + 
    		" select " +
    		" ch.computer_id, ch.node_id," + TYPE_HOST_WITH_AGENT +
    		" from ibm.computer_hw ch " +
    		" where ch.node_id in " +
    		" ( " +
    		"   select " +
    		"   virtuals.server_id " +
    		"   from sam.current_computer_systems virtuals " +
    		"   left join sam.current_computer_systems hosts on hosts.server_id = virtuals.server_id " +
    		"   and virtuals.type = "+TYPE_VM+"  " +
    		" and hosts.type in ("+TYPE_HOST_WITHOUT_AGENT+","+TYPE_HOST_WITH_AGENT+") " +
    		"   where hosts.server_id is null " +
    		"   and virtuals.type = "+TYPE_VM +
    		" ) " +
    		" and computer_id not in (select computer_id from sam.current_computer_systems) " ;
    
    /*
     * helpers tables content
     */
    private final String DELETE_FROM_HWM_TIMES = "delete from sam.hwm_times";
    /**
     * Both helper tables are emptied fully before each refill, so they hold only the output of the
     * latest run.
     */
    private final String DELETE_FROM_SERVERS = "delete from sam.servers";

    /* populate sam.hwm_times */
    private static final String VIEW_OR_QUERY = "%VIEW_OR_QUERY%";
    /* insert into sam.hwm_times from a query or a view */
    private static final String POPULATE_HWM_TIMES = 
		    " insert into sam.hwm_times (product_id, metric_type_id, quantity, hwm_date, hwm_time) " +
		    VIEW_OR_QUERY;
    /* view name */
    private static final String HWM_TIMES_VIEW = "adm.hwm_times_view";
    /* query for create MS SQL view or DB2 select for insert */
    private static final String HWM_TIMES_QUERY =
        "        with" +
		"               peak_values (product_id, metric_type_id, quantity) as (" +
		"                 select product_id, metric_type_id, max(quantity) from adm.aggr_metric_full_v v" +
		"                 join dbo.computer_groups rg on rg.id = 0" +
		" and v.end_time >= " + dateTimeDiff(currentUTCDate(), "-rg.number_of_days_to_aggr", DBTransformUtility.DateDiffType.DAY)   +
		" and v.start_time <= " + currentUTCDate() +
		"                 where v.bundle_id = 0" +
		"                 group by v.product_id, v.metric_type_id" +
		"              )" +
		"               ," +
		"               peak_dates (start_time, end_time, product_id, metric_type_id, quantity, nr) as (" +
		"                 select v.start_time, v.end_time, v.product_id, v.metric_type_id, v.quantity, row_number() over (partition by v.product_id, v.metric_type_id order by start_time) as nr from" +
		"                 adm.aggr_metric_full_v v" +
		"                 join dbo.computer_groups rg on rg.id = 0" +
		" and v.end_time >= " + dateTimeDiff(currentUTCDate(), "-rg.number_of_days_to_aggr", DBTransformUtility.DateDiffType.DAY) +
		" and v.start_time <= " + currentUTCDate() +
		"                 join peak_values as pv on pv.product_id = v.product_id and pv.metric_type_id = v.metric_type_id and pv.quantity = v.quantity" +
		"                 where v.bundle_id = 0" +
		"               )" +
		"               ," +
		"               hwm_times (product_id, metric_type_id, quantity, hwm_date, hwm_time) as (" +
		"                 select pd.product_id, pd.metric_type_id, pd.quantity, " + cast("t.hwm_time", "date") + ", t.hwm_time" +
		"                 from peak_dates pd" +
		"                 join aggr.hwm_time_v_gr_0 t on pd.end_time = " + cast("t.hwm_time", "date") + " and pd.product_id = t.product_id and pd.metric_type_id = t.metric_type_id" +
		"                 join dbo.computer_groups rg on rg.id = 0" +
		" and pd.end_time >= " + dateTimeDiff(currentUTCDate(), "-rg.number_of_days_to_aggr", DBTransformUtility.DateDiffType.DAY) +
		" and pd.start_time <= " + currentUTCDate() +
		"                 where pd.nr =1 and t.bundle_id = 0" +
		"               )" +
		"         select * from hwm_times ";
    /* mssql create view sql */
    private static final String CREATE_HWM_TIMES_VIEW =
        " create view adm.hwm_times_view as " + HWM_TIMES_QUERY;
    /* mssql select into table from view */
    private static final String POPULATE_HWM_TIMES_FROM_VIEW = " select * from adm.hwm_times_view";

    /* populate sam.servers */
    private static final String POPULATE_SERVERS =
        "insert into sam.servers " +
        "select " +
        "        sl.node_id, " +
        "        max(mp.quantity/100) as server_processors, " +
        "        max((case when muc.quantity is null then (case when mtc.quantity is null then 0 else mtc.quantity/100 end) else muc.quantity/100 end)) as server_cores " +
        "      from sam.server_license_usage sl " +
        "      join ibm.vm vm2 on vm2.node_id = sl.node_id and vm2.type=0 " +
        "      left join adm.current_hardware_inventory chi on chi.server_id = sl.node_id " +
        "      left join ibm.measure mp on mp.target_id = vm2.id and mp.metric_id = 7 and mp.end_time="+DBUtility.printMaxTimestamp() +
        "       left join ibm.measure muc on muc.target_id = vm2.id and muc.metric_id = 14 and muc.end_time="+DBUtility.printMaxTimestamp() +
        "       left join ibm.measure mtc on mtc.target_id = vm2.id and mtc.metric_id = 12 and mtc.end_time="+DBUtility.printMaxTimestamp() +
        "       where chi.agent_id is null " +
        "      group by sl.node_id " + forceOrder();

    /**
     * Has no where clause, so every row is reset; the merge later sets is_current back to 1 only
     * for rows that match the work table, and sets parent_id only for current VM rows.
     */
    private static final String SET_ALL_TO_NOT_CURRENT = "update sam.computer_system set is_current = 0 , parent_id = null";

    /**
     * Locks sam.computer_system exclusively, resets all rows and returns the number of rows
     * updated. Unlike the other writing methods, it issues no commit.
     */
    public int setAllToNotCurrent() throws SlmException {

        LT.enter(CLASS_NAME, "setAllToNotCurrent");
        Connection con = null;
        Statement stmt = null;
		int result = 0;
        try {
            con = getConnection();
            stmt = con.createStatement();
            DBUtility.lockTableTryMultipleTimes(con, "sam.computer_system", 3, true, DBUtility.LockMode.EXCLUSIVE);
            
            LT.performanceInfo("ComputerSystemDAO->setAllToNotCurrent: About to execute: "+"SET_ALL_TO_NOT_CURRENT");
            result = stmt.executeUpdate(SET_ALL_TO_NOT_CURRENT);

        } catch (SQLException e) {
            LT.error("setAllToNotCurrent", e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }
        LT.exit(CLASS_NAME, "setAllToNotCurrent");
        return result;
    }
    
    /**
     * Adds the work-table entries that sam.computer_system lacks, in three statements whose order
     * matters, then refreshes statistics and commits. The returned count belongs to the last
     * insert only, because each executeUpdate overwrites result.
     */
    public int insertNewRowsFromCurrentCompuerSystems() throws SlmException {
        
        LT.enter(CLASS_NAME, "insertNewRowsFromCurrentCompuerSystems");
        Connection con = null;
        Statement stmt = null;
		int result = 0;
        try {
            con = getConnection();
            stmt = con.createStatement();
            DBUtility.lockTableTryMultipleTimes(con, "sam.computer_system", 3, true, DBUtility.LockMode.EXCLUSIVE);
            DBUtility.lockTableTryMultipleTimes(con, CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME, 3, true, DBUtility.LockMode.EXCLUSIVE);

            LT.performanceInfo("ComputerSystemDAO->insertNewRowsFromCurrentCompuerSystems: About to execute: "+"MERGE_SERVER_BECOMES_COMPUTER");
            // Runs first, so that a server row held with computer_id 0 takes over the computer now
            // seen on that server; otherwise INSERT_NEW_COMPUTERS would add a second row for that
            // computer and leave the computer-less row unchanged.
            result = stmt.executeUpdate(MERGE_SERVER_BECOMES_COMPUTER);
            
            LT.performanceInfo("ComputerSystemDAO->insertNewRowsFromCurrentCompuerSystems: About to execute: "+"INSERT_NEW_COMPUTERS");
            result = stmt.executeUpdate(INSERT_NEW_COMPUTERS);
            
            LT.performanceInfo("ComputerSystemDAO->insertNewRowsFromCurrentCompuerSystems: About to execute: "+"INSERT_NEW_SERVERS_WITHOUT_COMPUTER");
            // Runs after the merge, so a server row that the merge just gave a computer no longer
            // counts as computer-less for this statement's filter.
            result = stmt.executeUpdate(INSERT_NEW_SERVERS_WITHOUT_COMPUTER);

            DBUtility.runRunstatsOnTable(con, "sam.computer_system");

            con.commit();
        } catch (SQLException e) {
            LT.error("insertNewRowsFromCurrentCompuerSystems", e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }
        LT.exit(CLASS_NAME, "insertNewRowsFromCurrentCompuerSystems");
        return result;
    }

    /**
     * Targets rows still held without a computer whose server appears in the work table with type
     * 0 or 1, grouped by target id. The new computer_id and type are each the maximum over the
     * matching work rows, taken separately. Example: work rows (0, 42, 0) and (900, 42, 1) turn
     * row (0, 42, 0) into (900, 42, 1).
     */
    private static final String MERGE_SERVER_BECOMES_COMPUTER = "merge into sam.computer_system cs using ( " +
	"\tselect cs.id, max(cc.computer_id) as computer_id, max(cc.type) as type " +
	"\tfrom sam.computer_system cs " +
	"\tjoin " + CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME + " cc on cs.server_id = cc.server_id " +
	"\twhere cs.computer_id = 0" +
	" and cc.type in ("+TYPE_HOST_WITHOUT_AGENT+","+TYPE_HOST_WITH_AGENT+") " +
	"\tgroup by cs.id ) as tmp" +
	" on tmp.id = cs.id" +
	" when matched then" +
	" update set cs.computer_id = tmp.computer_id, cs.type = tmp.type" + semicolonForMSSQL();
    
    /**
     * Inserts as current any work row with a nonzero computer_id that is not yet anywhere in
     * sam.computer_system; the computer_id <> 0 filter keeps placeholder rows out of this step.
     */
    private static final String INSERT_NEW_COMPUTERS =
    		" insert into sam.computer_system (computer_id, server_id, type, is_current) " +
    		" select computer_id, server_id, type, 1 from " + CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME +
	        " where computer_id not in (select computer_id from sam.computer_system where computer_id <> 0) " +
	        " and computer_id <> 0 ";
    
    /**
     * Inserts computer-less work rows as current only when their server has no computer_id 0 row
     * yet, so a server that already has such a row gets no new one.
     */
    private static final String INSERT_NEW_SERVERS_WITHOUT_COMPUTER = 
    		" insert into sam.computer_system (computer_id, server_id, type, is_current) " +
    		" select computer_id, server_id, type, 1 from " + CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME +
	        " where server_id not in (select server_id from sam.computer_system where computer_id = 0) " +
	        " and computer_id = 0 ";

    
    /**
     * Reconciles existing rows with the work table in seven statements under locks, then refreshes
     * statistics and commits. Moves and upgrades come first, then is_current is set from exact
     * matches, duplicates are deleted, and older installations lose is_current. SET_PARENT runs
     * last because it reads the is_current values that the earlier steps leave. The return value
     * is SET_PARENT's row count only.
     */
    public int mergeComputerSystemData() throws SlmException {
        
        LT.enter(CLASS_NAME, "mergeComputerSystemData");
        Connection con = null;
        Statement stmt = null;
		int result = 0;
        try {
            con = getConnection();
            stmt = con.createStatement();
            
            DBUtility.lockTableTryMultipleTimes(con, "sam.computer_system", 3, true, DBUtility.LockMode.EXCLUSIVE);
            DBUtility.lockTableTryMultipleTimes(con, CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME, 3, true, DBUtility.LockMode.EXCLUSIVE);
            // dbo.computers_persistent is only read, for last_seen in
            // UNSET_CURRENT_FOR_REINSTALLTIONS, and is locked in share mode.
            DBUtility.lockTableTryMultipleTimes(con, "dbo.computers_persistent", 3, true, DBUtility.LockMode.SHARE);
        
            LT.performanceInfo("ComputerSystemDAO->mergeComputerSystemData: About to execute: "+"MERGE_COMPUTERS");
            result = stmt.executeUpdate(MERGE_COMPUTERS);
            LT.performanceInfo("ComputerSystemDAO->mergeComputerSystemData: About to execute: "+"MERGE_SERVERS");
            result = stmt.executeUpdate(MERGE_SERVERS);
            LT.performanceInfo("ComputerSystemDAO->mergeComputerSystemData: About to execute: "+"SET_CURRENT");
            // Must follow both merges, so that rows just moved or just given a computer can match
            // the work table on all three columns.
            result = stmt.executeUpdate(SET_CURRENT);
            
            LT.performanceInfo("ComputerSystemDAO->mergeComputerSystemData: About to execute: "+"CLEAN_DUPLICATES_1");
            // The deletes run after SET_CURRENT, so the row kept in each group is the one with the
            // highest id, whatever its is_current value.
            result = stmt.executeUpdate(CLEAN_DUPLICATES_1);
            LT.performanceInfo("ComputerSystemDAO->mergeComputerSystemData: About to execute: "+"CLEAN_DUPLICATES_2");
            result = stmt.executeUpdate(CLEAN_DUPLICATES_2);
            LT.performanceInfo("ComputerSystemDAO->mergeComputerSystemData: About to execute: "+"UNSET_CURRENT_FOR_REINSTALLTIONS");
            result = stmt.executeUpdate(UNSET_CURRENT_FOR_REINSTALLTIONS);
            
            LT.performanceInfo("ComputerSystemDAO->mergeComputerSystemData: About to execute: "+"SET_PARENT");
            result = stmt.executeUpdate(SET_PARENT);
            
            
            DBUtility.runRunstatsOnTable(con, "sam.computer_system");
            
            con.commit();
            
        } catch (SQLException e) {
            LT.error("mergeComputerSystemData", e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }
        LT.exit(CLASS_NAME, "mergeComputerSystemData");
        return result;
    }
    
	/**
	 * A computer recorded on one server but listed in the work table on another is moved: its row
	 * takes the work table's server_id and type, using the maximum of each when the computer is
	 * listed on several servers. Example: row (77, 42, 1) with work row (77, 43, 2) becomes (77,
	 * 43, 2).
	 */
	private static final String MERGE_COMPUTERS = "merge into sam.computer_system cs1 using ( " +
    "\tselect cs.id, max(cc.server_id) as server_id, max(cc.type) as type " +
    "\tfrom " + CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME + " cc " +
	"\tjoin sam.computer_system cs on cc.computer_id = cs.computer_id and cc.computer_id <> 0 and cs.server_id <> cc.server_id " +
	"\tgroup by cs.id ) cs2 on cs1.id = cs2.id" +
	" when matched then" +
	" update set cs1.server_id = cs2.server_id, cs1.type = cs2.type" + semicolonForMSSQL();
	
	/**
	 * A placeholder row (computer 0, type 0) whose server now has a type 1 work row with a
	 * computer takes over that computer and type, using the maximum if several qualify. Example:
	 * row (0, 42, 0) with work row (900, 42, 1) becomes (900, 42, 1). The literals 1 and 0 here
	 * equal TYPE_HOST_WITH_AGENT and TYPE_HOST_WITHOUT_AGENT.
	 */
	private static final String MERGE_SERVERS = "merge into sam.computer_system cs1 using ( select c2.id, max(c1.computer_id) as computer_id, max(c1.type) as type " +
    "\tfrom " + CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME + " c1 " +
	"\tjoin sam.computer_system c2 on c1.server_id = c2.server_id and c2.computer_id = 0 and c1.type = 1 and c2.type = 0 and c1.computer_id <> 0 " +
	"\tgroup by c2.id ) cs2 on cs1.id = cs2.id" +
	" when matched then " +
	"\tupdate set cs1.computer_id = cs2.computer_id, cs1.type = cs2.type" + semicolonForMSSQL();
	
	/**
	 * Sets is_current to 1 only for rows that equal a work row on computer_id, server_id and type
	 * and are still marked 0; distinct keeps each id once when several work rows match. Rows that
	 * match nothing keep their flag.
	 */
	private static final String SET_CURRENT = "merge into sam.computer_system cs1 using ( " + 
	"\tselect distinct cs.id " +
	"\tfrom " + CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME + " cc " +
	"\tjoin sam.computer_system cs on cs.computer_id = cc.computer_id and cs.server_id = cc.server_id and cs.type = cc.type" +
	" and cs.is_current = 0 ) cs2 on cs1.id = cs2.id" +
	" when matched then " +
	"\tupdate set is_current = 1" + semicolonForMSSQL();
	
	/**
	 * Among rows with both ids nonzero, keeps the highest id for each computer and server pair and
	 * deletes the rest. Rows with computer_id or server_id 0 are never touched. Example: ids 10
	 * and 15, both (77, 42), leave only 15.
	 */
	private static final String CLEAN_DUPLICATES_1 =
	"\tdelete from sam.computer_system where id in " +	
	"\t( " +
	"\t      select " +
	"\t        id " +
	"\t      from " +
	"\t      ( " +
	"\t          select " +
	"\t              id, " +
	"\t              row_number() over ( partition by computer_id, server_id order by id desc ) as nr " +
	"\t          from sam.computer_system where computer_id <> 0 and server_id <> 0 " +
	"\t      ) as rel " +
	"\t      where rel.nr > 1 " +
	"\t) ";

	/**
	 * Applies the same rule keyed on computer_id alone, so a computer recorded on several servers
	 * keeps only its highest-id row. Example: id 15 (77, 42) and id 20 (77, 43) leave only 20.
	 */
	private static final String CLEAN_DUPLICATES_2 =
	"delete from sam.computer_system where id in (" +
	"       select" +
	"         id" +
	"       from" +
	"       (" +
	"           select" +
	"               id," +
	"               row_number() over ( partition by computer_id order by id desc ) as nr" +
	"           from sam.computer_system where computer_id <> 0 and server_id <> 0" +
	"       ) as rel" +
	"       where rel.nr > 1" +
	" ) ";
	
	/**
	 * For each server, ranks its current non-VM rows with nonzero ids by the computer's last_seen
	 * in dbo.computers_persistent, newest first, and clears is_current on all but the first.
	 * Example: server 42 with computer 77 seen earlier and computer 88 seen later keeps 88 current
	 * and sets 77 to 0. Rows whose computer has no computers_persistent row are not ranked, and
	 * ties get no fixed order.
	 */
	private static final String UNSET_CURRENT_FOR_REINSTALLTIONS =
	"update sam.computer_system set is_current = 0 where id in (" +
	"       select" +
	"         id" +
	"       from" +
	"       (" +
	"           select" +
	"               c.id," +
	"               row_number() over ( partition by c.server_id order by cp.last_seen desc ) as nr" +
	"           from sam.computer_system c" +
	"           join dbo.computers_persistent cp on cp.id = c.computer_id" +
	"           where c.computer_id <> 0 and c.server_id <> 0 and c.is_current = 1 and type <> "+TYPE_VM +
	"      ) as rel" +
	"       where rel.nr > 1" +
	" ) ";

	/**
	 * Gives each current VM row with a nonzero server and computer a parent: the highest id among
	 * the other current non-VM rows on the same server. A VM with no such host is not matched and
	 * keeps its parent_id. Example: VM row 30 on server 42 with current hosts 12 and 18 gets
	 * parent 18.
	 */
	private static final String SET_PARENT = "merge into sam.computer_system cs using ( " +
	"\tselect cs1.id as id, max(cs2.id) as parent_id " +
	"\tfrom sam.computer_system cs1 " +
	"\tjoin sam.computer_system cs2 on cs1.server_id = cs2.server_id " +
	"\tand cs1.type = "+TYPE_VM+"" +
	"\tand cs1.id <> cs2.id " +
	"\tand cs1.server_id <> 0 " +
    "   and cs1.computer_id <> 0 " +
    "   and cs2.type <> "+TYPE_VM+"" +
	"\tand cs1.is_current = 1 " +
	"\tand cs2.is_current = 1 " +
	"\tgroup by cs1.id ) as tmp on tmp.id = cs.id" +
	" when matched then " +
	"\tupdate set parent_id = tmp.parent_id" + semicolonForMSSQL();

        
    /**
     * Revalidates the views in the DBO, ADM and SAM schemas and refreshes statistics for
     * sam.computer_system; it takes no locks and issues no commit.
     */
    public void revalidateDatabaseViews() throws SlmException {
        
        LT.enter(CLASS_NAME, "revalidateDatabaseViews");
        Connection con = null;
        Statement stmt = null;
        try {
            con = getConnection();
            stmt = con.createStatement();
            DBUtility.revalidateObjects(con, "VIEW", "DBO", null);
            DBUtility.revalidateObjects(con, "VIEW", "ADM", null);
            DBUtility.revalidateObjects(con, "VIEW", "SAM", null);
            DBUtility.runRunstatsOnTable(con, "sam.computer_system");
        } catch (SQLException e) {
            LT.error("revalidateDatabaseViews", e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }
        LT.exit(CLASS_NAME, "revalidateDatabaseViews");
    }
        
        
    /**
     * Populates all the helpers tables required for the computer systems processing
     * 
     * @return number of affected rows
     * @throws SlmException
     */
    public int populateComputerSystemsHelpers() throws SlmException {
        
        // Steps run in a fixed order: lock and empty the helpers, refill hwm_times and servers,
        // then drop, recreate, lock, fill and index the work table before one commit. The returned
        // count is that of the POPULATE_SERVERS insert, since no later statement assigns result.
        LT.enter(CLASS_NAME, "populateComputerSystemsHelpers");
        Connection con = null;
        Statement stmt = null;
		int result = 0;
        try {
            con = getConnection();
            
            // The helper tables are locked before they are emptied. The work table is locked only
            // after it is recreated further down, because it is dropped first.
            DBUtility.lockTableTryMultipleTimes(con, "sam.hwm_times", 3, true, DBUtility.LockMode.EXCLUSIVE);
            DBUtility.lockTableTryMultipleTimes(con, "sam.servers", 3, true, DBUtility.LockMode.EXCLUSIVE);  
            
            stmt = con.createStatement();
            
            LT.performanceInfo("ComputerSystemDAO->populateComputerSystemsHelpers: About to execute: "+"DELETE_FROM_HWM_TIMES");
            result = stmt.executeUpdate(DELETE_FROM_HWM_TIMES);
            LT.performanceInfo("ComputerSystemDAO->populateComputerSystemsHelpers: About to execute: "+"DELETE_FROM_SERVERS");
            result = stmt.executeUpdate(DELETE_FROM_SERVERS);
            
            if (isDB2()) {
                LT.performanceInfo("ComputerSystemDAO->populateComputerSystemsHelpers: About to execute db2 version of "+"POPULATE_HWM_TIMES");
                // On DB2 the placeholder is replaced by the whole with-query, so the insert runs
                // it inline. Per product and metric with bundle_id 0, the query takes the highest
                // quantity in aggr_metric_full_v within the window built from currentUTCDate() and
                // number_of_days_to_aggr of dbo.computer_groups row 0. It keeps the earliest row
                // with that quantity by start_time and pairs it with hwm_time rows dated on its
                // end_time. Example: quantities 4, 7, 7 give a peak of 7, and only the first 7 is
                // used.
                stmt.executeUpdate(POPULATE_HWM_TIMES.replaceAll(VIEW_OR_QUERY, HWM_TIMES_QUERY));
            } else {
                LT.performanceInfo("ComputerSystemDAO->populateComputerSystemsHelpers: About to execute mssql version of "+"POPULATE_HWM_TIMES");
                // drop the view and create it then select into table from view
                if (DBUtility.checkViewExistence(HWM_TIMES_VIEW, con)) {
                    // The existing view is dropped first, because CREATE VIEW fails when a view of
                    // that name already exists.
                    stmt.executeUpdate("DROP VIEW " + HWM_TIMES_VIEW);
                }
                stmt.executeUpdate(CREATE_HWM_TIMES_VIEW);
                // On this path the insert takes its rows from the newly created view instead of
                // the inline query.
                stmt.executeUpdate(POPULATE_HWM_TIMES.replaceAll(VIEW_OR_QUERY, POPULATE_HWM_TIMES_FROM_VIEW));
            }
            
            LT.performanceInfo("ComputerSystemDAO->populateComputerSystemsHelpers: About to execute: "+"POPULATE_SERVERS");
            // Adds one row per licensed node that has an ibm.vm row of type 0 and no agent_id in
            // adm.current_hardware_inventory. Only measures whose end_time equals
            // printMaxTimestamp() count. Processors are the largest metric 7 quantity divided by
            // 100. Cores use metric 14 divided by 100, falling back to metric 12, and 0 when
            // neither exists. Example: no metric 14 and a metric 12 of 800 give 8 cores.
            result = stmt.executeUpdate(POPULATE_SERVERS);

            DBUtility.runRunstatsOnTable(con, "sam.hwm_times");
            DBUtility.runRunstatsOnTable(con, "sam.servers");
            
            // drop and create the current compouter systems tmp tables
            LT.performanceInfo("ComputerSystemDAO->populateComputerSystemsHelpers: About drop table " + "CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME");
            // The work table is dropped and recreated on every run, so it holds only this run's
            // rows.
            DBUtility.dropTable(CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME,con,true); 
            LT.performanceInfo("ComputerSystemDAO->populateComputerSystemsHelpers: About to create table " + "SQL_CREATE_CURRENT_COMPUTER_SYSTEMS_TMP_TABLE");
            DBUtility.createTable(SQL_CREATE_CURRENT_COMPUTER_SYSTEMS_TMP_TABLE, con);
            // The lock is taken right after creation, so the four inserts and the index builds run
            // on the table exclusively.
            DBUtility.lockTableTryMultipleTimes(con, CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME, 3, true, DBUtility.LockMode.EXCLUSIVE);
            
            // populate the tmp table with data
            LT.performanceInfo("ComputerSystemDAO->populateComputerSystemsHelpers: About to execute: "+"SQL_POPULATE_CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_1");
            stmt.executeUpdate(SQL_POPULATE_CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_1);
            
            LT.performanceInfo("ComputerSystemDAO->populateComputerSystemsHelpers: About to execute: "+"SQL_POPULATE_CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_2");
            stmt.executeUpdate(SQL_POPULATE_CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_2);
            
            LT.performanceInfo("ComputerSystemDAO->populateComputerSystemsHelpers: About to execute: "+"SQL_POPULATE_CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_3");
            // For licensed nodes whose deleted computer is tied to a VM with a parent or a TLM_
            // layer, and whose server is absent from sam.current_computer_systems, adds a
            // computer-less type 0 row. With step two this gives node 43 both (77, 43, 2) and (0,
            // 43, 0), so SET_PARENT later has a host row on that server.
            stmt.executeUpdate(SQL_POPULATE_CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_3);
            
            LT.performanceInfo("ComputerSystemDAO->populateComputerSystemsHelpers: About to execute: "+"SQL_POPULATE_CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_4");
            // Adds as type 1 the hardware of servers that appear in sam.current_computer_systems
            // only with VM rows and no type 0 or 1 row, skipping computers already listed there.
            // Example: server 50 with only (60, 50, 2) and a computer_hw row 61 on node 50 gives
            // (61, 50, 1).
            stmt.executeUpdate(SQL_POPULATE_CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_4);

            // create the main index on the tmp table
            LT.performanceInfo("ComputerSystemDAO->populateComputerSystemsHelpers: About to execute: "+"SQL_CREATE_INDEX1");
            // Indexes are built after the inserts, on computer_id, on server_id and on all three
            // columns, which are the columns the joins in the other methods compare.
            stmt.executeUpdate(SQL_CREATE_INDEX1);
            
            LT.performanceInfo("ComputerSystemDAO->populateComputerSystemsHelpers: About to execute: "+"SQL_CREATE_INDEX2");
            stmt.executeUpdate(SQL_CREATE_INDEX2);
            
            LT.performanceInfo("ComputerSystemDAO->populateComputerSystemsHelpers: About to execute: "+"SQL_CREATE_INDEX3");
            stmt.executeUpdate(SQL_CREATE_INDEX3);
            
            DBUtility.runRunstatsOnTable(con, CURRENT_COMPUTER_SYSTEMS_TMP_TABLE_NAME);

            // One commit covers both the helper refill and the work-table rebuild.
            con.commit();
        } catch (SQLException e) {
            LT.error("populateComputerSystemsHelpers", e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }
        LT.exit(CLASS_NAME, "populateComputerSystemsHelpers");
        return result;
    }
    

    
}
