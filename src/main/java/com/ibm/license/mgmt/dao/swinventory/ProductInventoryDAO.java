/*
 * Builds and maintains the product inventory table adm.prod_inv from discovered software facts,
 * and offers load, insert, update, lookup and delete by id set on it. A discovered software
 * details (DSD) work table is created from six fact queries. It is thinned by marking rows not
 * licenseable and extended with scan-template results copied to each computer. Its licenseable
 * rows are then merged into open inventory rows, and open rows whose hash is gone are closed. At
 * the end the work table becomes adm.prod_inv_details behind the view sam.prod_inv_details. Other
 * merges keep inventory rows in step with SLM tag usage facts, catalog branch changes and
 * reinstallations; many steps commit as they go, so a failure leaves the earlier steps committed.
 */
package com.ibm.license.mgmt.dao.swinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.BundleType;
import com.ibm.license.mgmt.dao.constants.DefinitionSource;
import com.ibm.license.mgmt.dao.slmtag.ExpandedUsageMatchStatus;
import com.ibm.license.mgmt.dao.slmtag.ExpandedUsageMatchType;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ProductInventoryDAO extends DAO {

	static public final String COPYRIGHT = Copyright.COPYRIGHT;
	/**
	 * Padded with spaces so it can be concatenated straight into SQL text without extra
	 * separators.
	 */
	static public final String TABLE_NAME = " adm.prod_inv ";
	/**
	 * Token inside SQL_CONFIRM_INSTANCES that confirmInstances replaces with the select over a
	 * session temporary table holding the ids to confirm.
	 */
	private static final String IN_CLAUSE = "%inclaussse%";
	/**
	 * Token replaced by a concrete table name, so the same work-table SQL serves both the DSD
	 * table and the scan templates inventory table; it is substituted with replaceAll, where its
	 * percent signs and letters match literally.
	 */
	static final String TABLE_NAME_PLACEHOLDER = "%TABLE_NAME_PLACEHOLDER%";
	/**
	 * Filled by insertForNewSlmTags with the IN clause built from the aggregable metric ids.
	 */
	static final String METRICS_PLACEHOLDER = "%METRICS_PLACEHOLDER%";
	/**
	 * Filled by insertForNewSlmTags with a quoted list of computer operating system names.
	 */
	static final String COMPUTERS_NAMES_PLACEHOLDER = "%COMPUTER_NAME_PLACEHOLDER%";
	
	/**
	 * DSD work table: one row per fact match with computer, component, path, version, file data,
	 * instance hash and a licenseable flag. Deduplication only marks rows licenseable = 0, it
	 * never deletes them, and every consumer filters on licenseable = 1.
	 */
	static final String DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME = DAO.notLoggedTablePrefix("adm") + "discovered_software_details";
	/**
	 * Work table with the DSD shape for scan-template results; in it the computer_id column holds
	 * the scan template id, as the populate statements join st.id = sti.computer_id.
	 */
	static final String SCAN_TEMPLATES_INVENTORY_TABLE_NAME = DAO.notLoggedTablePrefix("adm") + "scan_templates_inventory";
	/**
	 * Single-column list of scan template ids that serves as the computer filter while the scan
	 * templates inventory is filled; dropped once filling is done.
	 */
	static final String SCAN_TEMPLATES_IDS_TABLE_NAME = DAO.notLoggedTablePrefix("adm") + "scan_templates_ids";
	/**
	 * Persistent copy of the last DSD table; persistsTmpTableAndRefreshView drops and rebuilds it
	 * each time it runs.
	 */
	public static final String CURRENT_PROD_INV_DETAILS_TABLE_NAME = "adm.prod_inv_details";
	/**
	 * Name without schema, needed because the DB2 rename calls take the schema separately.
	 */
	static final String CURRENT_PROD_INV_DETAILS_TABLE_SHORT_NAME = "prod_inv_details";
	/**
	 * View over adm.prod_inv_details that joins path and file name texts; recreated whenever the
	 * table is replaced.
	 */
	static final String PROD_INV_DETAILS_VIEW_NAME = "sam.prod_inv_details";
	public static final String BLUE_SOFTWARE_INVENTORY_VIEW = "forlmt.software_inventory";
	
	/**
	 * Values of the status column. CONFIRMED is inlined into several SQL strings, so changing it
	 * changes those queries too.
	 */
	public static final int UNCONFIRMED = 0;
	public static final int CONFIRMED = 1;
	
	private static final int BATCH_RATE = 1024;
	/**
	 * 10240: processReinstallations sends its batches and commits after each 10240 hashes read.
	 */
	private static final int BATCH_RATE_BIGGER = BATCH_RATE * 10;
	
	/**
	 * Column order that createVOFromResultSet reads by position; adding or moving a column here
	 * must be matched there and in ALL_WITH_PREFIX.
	 */
	private static final String ALL = 
		" id, " +
		" component_id, " +
		" computer_id, " +
		" path_id, " +
		" version_id, " +
		" branch_id, " +
		" scan_template_id, " +
		" start_time, " +
		" end_time, " +
		" bundle_type, " +
		" is_shared, " +
		" status, " +
		" confidence_level, " +
		" bundle_rules, " +
		" instance_hash, " +
		" last_modified, " +
		" bundle_id ";
	
	/**
	 * Same columns as ALL, qualified with the pi alias for the joined lookups; the order must stay
	 * identical to ALL.
	 */
	private static final String ALL_WITH_PREFIX = 
			" pi.id, " +
			" pi.component_id, " +
			" pi.computer_id, " +
			" pi.path_id, " +
			" pi.version_id, " +
			" pi.branch_id, " +
			" pi.scan_template_id, " +
			" pi.start_time, " +
			" pi.end_time, " +
			" pi.bundle_type, " +
			" pi.is_shared, " +
			" pi.status, " +
			" pi.confidence_level, " +
			" pi.bundle_rules, " +
			" pi.instance_hash, " +
			" pi.last_modified, " +
			" pi.bundle_id ";
	
	private static final String SQL_LOAD =
			" select " + ALL +
			" from " + ProductInventoryDAO.TABLE_NAME +
			" where id = ? ";
	
	private static final String SQL_LOAD_ALL =  
			" select " + ALL + 
			" from " + ProductInventoryDAO.TABLE_NAME ;
	
	/**
	 * Sixteen columns and sixteen placeholders, in the order fillStatementFromVO binds them; the
	 * id comes first only when the VO's oid is positive.
	 */
	private static final String SQL_INSERT_WITH_ID =
			" insert into " + ProductInventoryDAO.TABLE_NAME + 
			" (" +
			"   id, " + 
			"   component_id, " + 
			"   computer_id, " + 
			"   branch_id, " +
			"   scan_template_id, " + 
			"   start_time, " + 
			"   end_time, " + 
			"   bundle_type, " +
			"   is_shared, " +
			"   status, " + 
			"   confidence_level, " + 
			"   bundle_rules, " +
			"   instance_hash, " +
			"   path_id, " +
			"   version_id, " +
			"   bundle_id " +
			") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	/**
	 * Fifteen placeholders. fillStatementFromVO fills exactly these only when the VO's oid is zero
	 * or negative; a positive oid would bind one value too many.
	 */
	private static final String SQL_INSERT =
			" insert into " + ProductInventoryDAO.TABLE_NAME + 
			" (" +
			"   component_id, " + 
			"   computer_id, " + 
			"   branch_id, " +
			"   scan_template_id, " + 
			"   start_time, " + 
			"   end_time, " + 
			"   bundle_type, " +
			"   is_shared, " +
			"   status, " + 
			"   confidence_level, " + 
			"   bundle_rules, " +
			"   instance_hash, " +
			"   path_id, " +
			"   version_id, " +
			"   bundle_id " +
			") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	/**
	 * doUpdate binds in this order, with status taking isConfirmed. Times, hash, path, version and
	 * bundle_id are left untouched.
	 */
	private static final String SQL_UPDATE = 
			" update " + ProductInventoryDAO.TABLE_NAME +
			" set " +
			"   branch_id = ?, " +
			"   status = ?, " +
			"   confidence_level = ?, " +
			"   bundle_type = ?, " +
			"   bundle_rules = ?, " +
			"   is_shared = ? "+
			" where id = ? ";
	
	/**
	 * Rows whose branch is no longer complex but still carry a nonzero bundle_type are reset to
	 * bundle_type 0 with confidence 100 and no rules.
	 */
	private static final String SQL_UPDATE_CHANGE_FROM_COMPLEX_TO_SIMPLE = " update "+ ProductInventoryDAO.TABLE_NAME +" "+
			" set bundle_type = 0, confidence_level = 100, bundle_rules = null "+
			" where id in ( "+
			"         select p.id from " + ProductInventoryDAO.TABLE_NAME +" p "+
			"         join adm.branch b on b.id = p.branch_id "+  
			"         where b.is_complex =0 and p.bundle_type <> 0 "+ 
			" ) ";
	
	/**
	 * First step for branches that became complex: bundle_type 0 rows that are confirmed or tied
	 * to a bundle move to bundle_type 2 with confidence 100.
	 */
	private static final String SQL_UPDATE_CHANGE_FROM_SIMPLE_TO_COMPLEX_PART1 = " update "+ ProductInventoryDAO.TABLE_NAME + " "+
			" set bundle_type = 2, confidence_level = 100, bundle_rules = null "+
			" where id in ( "+
			"         select p.id from " + ProductInventoryDAO.TABLE_NAME +" p "+
			"         join adm.branch b on b.id = p.branch_id "+
			"         where b.is_complex = 1 and p.bundle_type = 0 and (p.status = 1 or p.bundle_id <> 0) "+  
			" ) ";
	
	/**
	 * Second step: the remaining bundle_type 0 rows with status 0 move to bundle_type 1 with
	 * confidence 1. It must run after part 1. A row with status 0 and bundle_id 5 matches both;
	 * part 1 sets it to 2, so part 2 no longer sees bundle_type 0 and leaves it.
	 */
	private static final String SQL_UPDATE_CHANGE_FROM_SIMPLE_TO_COMPLEX_PART2 = " update "+ ProductInventoryDAO.TABLE_NAME + " "+
			" set bundle_type = 1, confidence_level = 1, bundle_rules = null "+
			" where id in ( "+
			"         select p.id from " + ProductInventoryDAO.TABLE_NAME +" p "+
			"         join adm.branch b on b.id = p.branch_id "+  
			"         where b.is_complex = 1 and p.bundle_type = 0 and p.status = 0 "+
			" ) ";
	
	/**
	 * Fact kinds of a work-table row. toString returns the numeric code, so concatenating a
	 * constant into SQL writes RuleType.CIT as 2. Deduplication orders by fact_type ascending, so
	 * the lower code wins: an ISOTAG row (0) is kept over a FILE row (1) for the same computer and
	 * component.
	 */
	public enum RuleType {
		ISOTAG(0),
		FILE(1),
		CIT(2),
		FILTER(3),
		REGISTRY(4),
		SLMTAG(5);
		
		private final short num;
		
		RuleType(int num) {
			// Stored as short; only toString exposes it.
			this.num = (short) num;
		}
		
		@Override
		public String toString() {
			return String.valueOf(num);
		}
	}
	
	/**
	 * Handles inventory rows whose branch is deleted by looking up the same component's
	 * non-deleted default branch. When none exists, the left join gives a null branch_id and the
	 * row is deleted. Otherwise the row moves to that branch, unconfirmed and without bundle or
	 * rules; bundle_type is taken from is_complex, and confidence is 0 for a complex branch and
	 * 100 otherwise.
	 */
	private static final String SQL_MERGE_INVENTORY_FOR_CLOSED_BRANCHES = 
			" merge into "+ProductInventoryDAO.TABLE_NAME+" prod_inv "+
			" using ( "+
			"         select "+ 
			"             p.id, "+
			"             newb.id as branch_id, "+
			"             newb.is_complex "+
			"          from "+ProductInventoryDAO.TABLE_NAME +" p "+
			"         join adm.branch b on p.branch_id = b.id and b.is_deleted = 1 "+
			"         left join adm.branch newb "+
			"          on newb.component_id = b.component_id and newb.is_default = 1 and newb.is_deleted = 0 "+
			" ) as tmp "+
			" on prod_inv.id = tmp.id "+
			" when matched and "+
			"          tmp.branch_id is null "+
			" then delete "+
			" when matched and "+
			"         tmp.branch_id is not null "+
			" then update set "+
			"      prod_inv.bundle_type = tmp.is_complex, "+
			"     prod_inv.branch_id = tmp.branch_id, "+
			"     prod_inv.bundle_rules = null, "+
			"     prod_inv.status = 0, "+
			"     prod_inv.bundle_id = 0, "+
			"     prod_inv.confidence_level = case when tmp.is_complex = 1 then 0 else 100 end " + semicolonForMSSQL();
	
	/**
	 * At most 3,000,000 source rows per merge run; insertOrUpdateComponents repeats the merge
	 * while a run affects exactly this many rows.
	 */
	private final static int BATCH_SIZE_FOR_INSERT = 3000000;
	/**
	 * Merges licenseable DSD rows into open inventory rows (end_time at the max timestamp). The
	 * source drops rows already open with the same hash and version. A remaining row whose hash is
	 * open with another version only updates version_id; otherwise a row is inserted that starts
	 * at the bound time. The branch is the default branch, or -1 for custom-content components
	 * without a live branch. Non-IBM rows get path -1. Confidence is 100 only for a non-complex
	 * branch.
	 */
	private final static String SQL_INSERT_OR_UPDATE_PROD_INV =
			" merge into " + ProductInventoryDAO.TABLE_NAME + " pi " + 
			" using ( " + 
			"   select "+getTopRows(BATCH_SIZE_FOR_INSERT) +
			"     dsd.component_id as component_id, " + 
			"     dsd.computer_id as computer_id, " + 
			"     case when dsd.is_ibm = 0 then -1 else dsd.path_id end as path_id, " +
			"     dsd.scan_template_id as scan_template_id, " + 
			"     case " +
			"       when br.id is not null then br.id " + 
			"       else -1 " + 
			"     end as branch_id, " + 
			"     ? as start_time, " + 
			"    "+DBUtility.printMaxTimestamp()+" as end_time, " +
			"     case " + 
			"       when br.is_complex is null or br.is_complex = 0 then 0 " + 
			"       else 1 " + 
			"     end as bundle_type, " +
			"     case " + 
			"       when br.is_complex = 0 then 100 " + 
			"       else 0 " + 
			"     end as confidence_level, " + 
			"     dsd.instance_hash as instance_hash, " +
			"    dsd.version_id " +
			"   from " + DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME + " dsd " + withUrMSSQL() +
			"   join sam.software_components_scd comp " + withUrMSSQL() + " on comp.id = dsd.component_id and comp.valid_to = "+DBUtility.printMaxTimestamp() +
			"   left join adm.branch br " + withUrMSSQL() + " on br.component_id = dsd.component_id and br.is_deleted = 0 " + 
			"   left join " + TABLE_NAME + " pi  " + withUrMSSQL() + " on " +
			"     pi.instance_hash = dsd.instance_hash and " +
			"     pi.version_id = dsd.version_id and " +
			"    pi.end_time = "+ DBUtility.printMaxTimestamp()+" " +
			"   where  " +
			"	  dsd.licenseable = 1 and pi.id is null and (br.is_default = 1 OR (br.is_default is null and comp.definition_source_remote_id >= " + DefinitionSource.START_OF_CUSTOM_CONTENT+")) " + 
			fetchFirstRows(BATCH_SIZE_FOR_INSERT) +
			" ) tmp " +
			"   on  " +
			"	pi.instance_hash = tmp.instance_hash and pi.end_time = "+DBUtility.printMaxTimestamp()+" " + 
			" when matched and pi.version_id <> tmp.version_id then update set version_id = tmp.version_id " +
			" when not matched then insert ( " + 
			"     component_id, " + 
			"     computer_id, " + 
			"     path_id, " + 
			"     scan_template_id, " + 
			"     branch_id, " + 
			"     start_time, " + 
			"     end_time, " + 
			"     bundle_type, " + 
			"     is_shared, " + 
			"     confidence_level, " + 
			"     instance_hash, " + 
			"     version_id " + 
			"   ) " + 
			"   values ( " + 
			"     tmp.component_id, " + 
			"     tmp.computer_id, " + 
			"     tmp.path_id, " + 
			"     tmp.scan_template_id, " + 
			"     tmp.branch_id, " + 
			"     tmp.start_time, " + 
			"     tmp.end_time, " + 
			"     tmp.bundle_type, " + 
			"     0, " + 
			"     tmp.confidence_level, " + 
			"     tmp.instance_hash, " + 
			"     tmp.version_id " + 
			"   ) " +
			withUrDB2() + semicolonForMSSQL();
	
	
	/**
	 * Adds inventory rows from SLM tag product usage facts on default, non-custom branches whose
	 * metric is the usage type's general metric. start_time is first_seen raised to the
	 * DB_CREATION control date, and end_time is the group's max last_seen. The path choice (-1 for
	 * non-IBM, else link path, else fact path) also feeds sam.instance_hash, so hash and path
	 * agree. Matching hash and start only extends a later end_time; new rows get confidence 100
	 * and is_shared 0.
	 */
	private static final String SQL_INSERT_PROD_INV_FOR_NEW_SLM_TAGS = 
			" merge into " + ProductInventoryDAO.TABLE_NAME + " pi " + 
			" using ( "+ 
			"	select "+ 
			"		component_id, "+ 
			"		computer_id, "+ 
			"		path_id, "+ 
			"		branch_id, "+ 
			"		bundle_type, "+ 
			"		instance_hash, "+
			"		version_id, " +
			"		start_time, "+ 
			"		max(end_time) as end_time, "+ 
			"		bundle_id "+ 
			"	from ( "+ 
			"		select "+
			"		     comp.id as component_id, "+ 
			"   	   euf.computer_id as computer_id, "+
			"  	     case "+ 
			"	       when comp.is_ibm = 0 then -1 "+ 
			"	       when links_rel.path_id is not null then links_rel.path_id "+ 
			"	       else euf.path_id "+ 
			"	     end as path_id, "+
			"  	     br.id as branch_id, "+
			"  	     br.is_complex as bundle_type, "+
			"  	     sam.instance_hash( "+
			"	       euf.computer_id, "+ 
			"	       comp.id, "+ 
			"	       case "+ 
			"	         when comp.is_ibm = 0 then -1 "+ 
			"	         when links_rel.path_id is not null then links_rel.path_id "+ 
			"	         else euf.path_id "+ 
			"	       end "+ 
			"	     ) as instance_hash, "+ 
			"	     comp.version_id, "+ 
			"	     case "+ 
			"	       when euf.first_seen < "+cast("c.value", "date")+" then "+cast("c.value", "date")+" "+
			"	       else euf.first_seen "+ 
			"	     end as start_time, "+ 
			"	     euf.last_seen as end_time, "+ 
			"	     eut.bundle_id "+ 
			"	   from sam.expanded_usage_facts euf "+withUrMSSQL()+ 
			"	   join sam.persistent_id_mappings pim "+withUrMSSQL()+" on "+ 
			"	     euf.persistent_id = pim.persistent_id and "+ 
			"	     pim.type = "+ExpandedUsageMatchType.PRODUCT.getNum()+
			"	   join sam.expanded_usage_links links "+withUrMSSQL()+" on links.id = euf.link_id "+
			"	   join sam.expanded_usage_types eut "+withUrMSSQL()+" on eut.id = euf.type_id and eut.metric_id <> -1 and eut.bundle_id <> -1"+ 
			"	   join sam.software_titles_persistent t "+withUrMSSQL()+" on pim.title_id = t.id and t.deleted = 0 "+ 
			"	   join adm.all_metrics m ON m.id = eut.metric_id "+ 
			"	   join adm.branch br "+withUrMSSQL()+" on "+ 
			"	     br.product_id = t.id and "+ 
			"	     br.is_deleted = 0 and "+ 
			"	     br.is_default = 1 and "+ 
			"	     br.is_custom = 0 and "+ 
			"	     br.metric_id = m.general_metric_id "+ 
			"	   join sam.software_components comp "+withUrMSSQL()+" on "+ 
			"	     comp.definition_source_remote_id = "+DefinitionSource.IBM_SLM_TAG+" and "+ 
			"	     comp.id = br.component_id and "+ 
			"	     comp.deleted = 0 "+ 
			"	   join ibm.computer_hw computer "+withUrMSSQL()+" on "+ 
			"	     computer.computer_id = euf.computer_id "+ 
			"	   join adm.control c on c.name = 'DB_CREATION' "+
			"	   left join sam.expanded_usage_link_path_rels links_rel "+withUrMSSQL()+" on links_rel.link_id = links.id "+ 
			"	   left join ibm.flexpoint_bundles_details_v fb "+
			"	    on "+
			"	     fb.bundle_id = eut.bundle_id AND "+ 
			"	     fb.product_id = t.id AND "+ 
			"	     fb.metric_id = br.metric_id "+ 
			"	   where "+ 
			"	     euf.last_seen > "+cast("c.value", "date")+" and "+
			"	     ( "+ 
			" 		      eut.metric_id not "+ProductInventoryDAO.METRICS_PLACEHOLDER+" or "+
			" 		      computer.os_name "+ProductInventoryDAO.COMPUTERS_NAMES_PLACEHOLDER+
			"	     ) and "+
			"	     ( "+ 
			"	       fb.id is not null or "+ 
			"	       eut.bundle_id = 0"+
			"	     ) "+ 
				"	   ) "+ 
			"	 t "+ 
			"	 group by "+ 
			"		component_id, "+ 
			"		computer_id, "+ 
			"		path_id, "+ 
			"		branch_id, "+ 
			"		bundle_type, "+ 
			"		instance_hash, "+
			"		version_id, " +
			"		start_time, "+ 
			"		bundle_id "+ 
			" ) tmp "+ 
			" on pi.instance_hash = tmp.instance_hash and pi.start_time = tmp.start_time "+ 
			" when matched and pi.end_time < tmp.end_time then update "+ 
			"	set pi.end_time = tmp.end_time "+ 
			" when not matched then insert ( "+ 
			"     component_id, "+ 
			"     computer_id, "+ 
			"     path_id, "+ 
			"     branch_id, "+ 
			"     start_time, "+ 
			"     end_time, "+ 
			"     bundle_type, "+ 
			"     is_shared, "+ 
			"     confidence_level, "+ 
			"     instance_hash, "+ 
			"     version_id, "+
			"     bundle_id "+ 
			"   ) "+ 
			"   values ( "+ 
			"     tmp.component_id, "+ 
			"     tmp.computer_id, "+ 
			"     tmp.path_id, "+ 
			"     tmp.branch_id, "+ 
			"     tmp.start_time, "+ 
			"     tmp.end_time, "+ 
			"     tmp.bundle_type, "+ 
			"     0, "+ 
			"     100, "+ 
			"     tmp.instance_hash, "+ 
			"     tmp.version_id, "+
			"     tmp.bundle_id "+ 
			"   ) " +
			withUrDB2() + semicolonForMSSQL();
	
	/**
	 * Extends end_time of inventory rows already linked to product usage facts through
	 * expanded_usage_inventory_rels. It computes start_time with the same DB_CREATION clamp as
	 * SQL_INSERT_PROD_INV_FOR_NEW_SLM_TAGS, so the merge key matches the stored start; it never
	 * inserts.
	 */
	private static final String SQL_PROD_INV_END_TIMES_FOR_PRODUCT_SLM_TAGS =
			" merge into " + ProductInventoryDAO.TABLE_NAME + " pi "+ 
			" using ( "+
			"    select "+ 
			"        t.instance_hash, "+
			"        t.start_time, "+ 
			"        max(t.end_time) as end_time "+ 
			"       from ( "+
			"  	   select distinct "+ 
			"  	     rel.instance_hash, "+
			"  	     case "+ 
			"	       when euf.first_seen < "+cast("c.value", "date")+" then "+cast("c.value", "date")+" "+
			"	       else euf.first_seen "+ 
			"	     end as start_time, "+ 
			"	     euf.last_seen as end_time "+ 
			"	   from sam.expanded_usage_facts euf "+withUrMSSQL()+ 
			"	   join sam.persistent_id_mappings pim "+withUrMSSQL()+" on "+ 
			"	     euf.persistent_id = pim.persistent_id and "+ 
			"	     pim.type = "+ExpandedUsageMatchType.PRODUCT.getNum()+
			"	   join sam.expanded_usage_inventory_rels rel "+withUrMSSQL()+" on rel.fact_id = euf.id "+
			"	   join adm.control c on c.name = 'DB_CREATION' "+
			"	 ) t "+ 
			"	 group by t.instance_hash, t.start_time "+
			" ) tmp "+ 
			" on pi.instance_hash = tmp.instance_hash and pi.start_time = tmp.start_time "+ 
			" when matched and pi.end_time < tmp.end_time then update "+ 
			"	set pi.end_time = tmp.end_time " +
			withUrDB2() + semicolonForMSSQL();
	
	
	/**
	 * Sets end_time to the bound time on open rows whose hash has no licenseable DSD row. The DSD
	 * table must therefore be complete and deduplicated when this runs, and must still exist,
	 * since persistsTmpTableAndRefreshView drops it.
	 */
	private static final String SQL_CLOSE_UNINSTALLED_COMPONENTS = " update " + ProductInventoryDAO.TABLE_NAME +
			" set end_time = ? where end_time = "+DBUtility.printMaxTimestamp()+" and not exists ( "+
			"	select * from "+DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME + " dsd " +
			"	where dsd.instance_hash = adm.prod_inv.instance_hash and dsd.licenseable = 1 "+
			" ) ";
	
	/**
	 * For open rows with a negative scan_template_id, stores the largest scan_template_id among
	 * licenseable DSD rows with the same computer, component and path and a different template id.
	 * Rows without such a DSD row keep their value.
	 */
	private static final String SQL_UPDATE_SCAN_TEMPLATE_ID = " " +
			" merge into " + ProductInventoryDAO.TABLE_NAME + " pii " +
			" using ( " +
			"	select pi.id, max(dsd.scan_template_id) as scan_template_id " +
			"	from " + ProductInventoryDAO.TABLE_NAME + " pi " +
			"	join " + DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME + " dsd on " +
			"	dsd.computer_id = pi.computer_id and dsd.component_id = pi.component_id and dsd.path_id = pi.path_id and pi.scan_template_id <> dsd.scan_template_id " +
			"	where dsd.licenseable = 1 and pi.scan_template_id < 0 and pi.end_time = "+DBUtility.printMaxTimestamp()+" " +
			"	group by pi.id " +
			" ) as tmp " +
			" on pii.id = tmp.id " +
			" when matched then " +
			"   update set pii.scan_template_id = tmp.scan_template_id " +
			semicolonForMSSQL();
	
	/**
	 * Confirms the listed ids whose last_modified is at or before the bound time, with confidence
	 * 100 and status CONFIRMED. A SIMPLE bundle_type is kept and any other becomes
	 * COMPLEX_USER_DEFINED. A row modified after the bound time is left as it is.
	 */
	private static final String SQL_CONFIRM_INSTANCES = " merge into "+ TABLE_NAME +" pi " +
			" using ( "+
			"   select "+
			"     id, "+
			"     case "+
			"       when bundle_type = "+BundleType.SIMPLE.getDbValue()+" then "+BundleType.SIMPLE.getDbValue()+" "+
			"      else "+BundleType.COMPLEX_USER_DEFINED.getDbValue()+
			"    end as bundle_type "+
			"   from "+TABLE_NAME+
			"   where last_modified <= ? and id in ( " + IN_CLAUSE + " ) "+
			" ) tmp "+
			" on pi.id = tmp.id "+
			" when matched then update set "+
			"   confidence_level = 100, "+
			"   bundle_type = tmp.bundle_type, "+
			"   status = " + CONFIRMED + 
			" " + semicolonForMSSQL();
	
	
	/**
	 * Matches the component through the row's branch rather than pi.component_id. The parameters
	 * bind in the order computer, component, start, end, path.
	 */
	private static final String SQL_FIND_FOR_COMPUTER_COMPONENT_PATH_AND_TIME = 
			" select " + ALL_WITH_PREFIX +
			" from "+TABLE_NAME + " pi "+
			" join adm.branch b on b.id = pi.branch_id "+
			" where "+
			"   pi.computer_id = ? and "+
			"   b.component_id = ? and "+
			"   pi.start_time = ? and "+
			"   pi.end_time = ? and "+
			"   pi.path_id = ?";

	
	/**
	 * The left join to paths neither filters nor adds columns; rows are chosen by computer, branch
	 * and path alone.
	 */
	private static final String SQL_FIND_FOR_COMPUTER_BRANCH_PATH = 
			" select " + ALL_WITH_PREFIX +
			" from "+TABLE_NAME + " pi "+
			" left join adm.paths fp on fp.id = pi.path_id "+
			" where "+
			"   pi.computer_id = ? and "+
			"   pi.branch_id = ? and "+
			"   pi.path_id = ?";

	/**
	 * The release is matched through the branch's release_id. The parameters bind in the order
	 * computer, component, release, path, start, end.
	 */
	private static final String SQL_FIND_EQUALS_AS_PASSED_ONE = 
			" select " + ALL_WITH_PREFIX +
			" from "+TABLE_NAME + " pi " + 
			" join adm.branch b on b.id = pi.branch_id " +
			" where " +	
			"   pi.computer_id = ? and " +
			"   pi.component_id = ? and " +
			"   b.release_id = ? and " +
			"   pi.path_id = ? and " +
			"   pi.start_time = ? and " +
			"   pi.end_time = ? ";

	/**
	 * Open-ended prefix; deleteAllByIds appends the id select and the closing parenthesis.
	 */
	private static final String SQL_DELETE_ALL_BY_IDS = 
			" delete  " +
			" from " + ProductInventoryDAO.TABLE_NAME +
			" where " +
			"   id in ( ";
	
	
	/**
	 * Turns the finished DSD table into adm.prod_inv_details, rebuilds the details view, then
	 * drops the DSD table. It must run after every step that reads the DSD table, because nothing
	 * of it remains afterwards.
	 */
	public void persistsTmpTableAndRefreshView() throws SlmException {
		try {
			Connection con = getConnection();
			// the previous details table is replaced by the freshly built one
			DBUtility.dropTable(CURRENT_PROD_INV_DETAILS_TABLE_NAME, con, true);
			// On DB2 the table itself is renamed, and its dsd_idx00 to dsd_idx02 indexes get the
			// names createIndex would build with prefix "prdInvD". Both branches therefore end
			// with indexes prdInvD_idx00 to _idx04.
			if (isDB2()) {
				DBUtility.renameTable(con, DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME, CURRENT_PROD_INV_DETAILS_TABLE_SHORT_NAME);
				DBUtility.renameIndex(con, CURRENT_PROD_INV_DETAILS_TABLE_SHORT_NAME, "adm", "dsd_idx00", "prdInvD_idx00");
				DBUtility.renameIndex(con, CURRENT_PROD_INV_DETAILS_TABLE_SHORT_NAME, "adm", "dsd_idx01", "prdInvD_idx01");
				DBUtility.renameIndex(con, CURRENT_PROD_INV_DETAILS_TABLE_SHORT_NAME, "adm", "dsd_idx02", "prdInvD_idx02");
			} else {
				// Elsewhere the rows are copied with select into; the copy has no indexes, so
				// indexes 00 to 02 are built explicitly.
				DBUtility.executeStatement(con, "select * into " + CURRENT_PROD_INV_DETAILS_TABLE_NAME +
												" from " + DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME);
				createIndex(SQL_CREATE_INDEX_ON_TMP_TABLE_00, "prdInvD", CURRENT_PROD_INV_DETAILS_TABLE_NAME);
				createIndex(SQL_CREATE_INDEX_ON_TMP_TABLE_01, "prdInvD", CURRENT_PROD_INV_DETAILS_TABLE_NAME);
				createIndex(SQL_CREATE_INDEX_ON_TMP_TABLE_02, "prdInvD", CURRENT_PROD_INV_DETAILS_TABLE_NAME);
			}
			// Indexes on component_id and path_id are built in both branches.
			createIndex(SQL_CREATE_INDEX_ON_TMP_TABLE_03, "prdInvD", CURRENT_PROD_INV_DETAILS_TABLE_NAME);
			createIndex(SQL_CREATE_INDEX_ON_TMP_TABLE_04, "prdInvD", CURRENT_PROD_INV_DETAILS_TABLE_NAME);
			// The view is dropped and recreated because it is defined over the replaced table; it
			// maps file_size -2 to null.
			DBUtility.dropView(PROD_INV_DETAILS_VIEW_NAME, con, true);
			DBUtility.executeStatement(con, SQL_CREATE_PROD_INV_DETAILS_VIEW);
			
			//now we have view for new data - we can remove tmp table
			DBUtility.dropTable(DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME, con, true);
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		}
	}
	
	public ProductInventoryDAO() {
		super();
		// Points the inherited tableName at adm.prod_inv.
		tableName = TABLE_NAME;
	}

	@Override
	protected PersistentVO doLoad(Connection con, long oid) throws SlmException {
		LT.debug("ProductInventoryDAO", "doLoad", "(" + oid + ")");

		ProductInventoryVO piVO = (ProductInventoryVO) loadVO(SQL_LOAD, oid);
		LT.debug("ProductInventoryDAO", "doLoad",
				"Loaded object " + (piVO == null ? "object not found with this id" : piVO.toString()));

		return piVO;
	} // doLoad

	@Override
	protected void doInsert(Connection con, Collection<PersistentVO> pVOs) throws SlmException, SlmException {
		PreparedStatement stmtInsert = null;
		ResultSet rs = null;

		try {
			stmtInsert = con.prepareStatement(SQL_INSERT, Statement.RETURN_GENERATED_KEYS);
			for (PersistentVO vo : pVOs) {
				fillStatementFromVO(stmtInsert, vo);
				stmtInsert.executeUpdate();
				rs = stmtInsert.getGeneratedKeys();
				// Moves onto the generated-key row before column 1 is read.
				DBUtility.forceNextResultSet(rs);
				vo.setOid(rs.getLong(1));
				DBUtility.close(rs);
				LT.debug("inserted:" + vo);
			}
		} catch (SQLException e) {
			LT.error("doInsert", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmtInsert);
			DBUtility.close(rs);
		}

	} // doInsert

	@Override
	protected void doUpdate(Connection con, Collection<PersistentVO> pVOs) throws SlmException {
		PreparedStatement stmtInsert = null;
		try {
			stmtInsert = con.prepareStatement(SQL_UPDATE);
			for (PersistentVO vo : pVOs) {
				int i = 1;
				ProductInventoryVO pvo = (ProductInventoryVO)vo;
				DBUtility.setLong(stmtInsert, i++, pvo.getBranchId());
				DBUtility.setBoolean(stmtInsert, i++, pvo.getIsConfirmed());
				DBUtility.setInteger(stmtInsert, i++, pvo.getConfidenceLevel());
				DBUtility.setInteger(stmtInsert, i++, pvo.getBundleType());
				DBUtility.setString(stmtInsert, i++, pvo.getBundleRules());
				DBUtility.setBoolean(stmtInsert, i++, pvo.getIsShared());
				DBUtility.setLong(stmtInsert, i++, pvo.getOid());
				
				stmtInsert.executeUpdate();
				LT.debug("updated:" + pvo);
			}
		} catch (SQLException e) {
			LT.error("doUpdate", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmtInsert);
		}
	} //doUpdate

	/**
	 * Deletes DSD rows of non-deleted computers that have neither an IP address nor a host name;
	 * the DSD table must exist when this is called.
	 */
	public void removeRecordsForComputersWithoutIPAddreesOrHostname() throws SlmException {
		try {
			DBUtility.executeStatement(getConnection(), SQL_DELETE_RECORDS_FOR_COMPUTERS_WITHOUT_IPADDRESS_OR_HOSTNAME_FROM_TMP_TABLE);
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} 
	}

	private static final String SQL_GET_LAST_MODIFIED_TIMES = 
			"select " + 
			" id, " +
			" last_modified " +
			"from " + TABLE_NAME + " " +
			"where id in (";
	
	/**
	 * Returns id to last_modified for the given ids; ids with no row are absent from the map. The
	 * ids travel in a session temporary table, so the statement has no placeholder per id; the
	 * table is closed after the query has been read.
	 */
	public Map<Long, Timestamp> getLastModifiedTimesForIds(Set<Long> prodInvIds) throws SlmException {
		Connection connection = getConnection();
	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Map<Long, Timestamp> result = new HashMap<Long, Timestamp>(prodInvIds.size());
		
		try
		{
			try (SessionTmpTable tmpTable = new SessionTmpTable(connection, prodInvIds)) {
				StringBuilder sb = new StringBuilder(SQL_GET_LAST_MODIFIED_TIMES);
				sb.append(tmpTable.returnSelect());
				sb.append(")");
				stmt = connection.prepareStatement(sb.toString());
	
				rs = stmt.executeQuery();
				while (rs.next()) {
					Long id = DBUtility.getLong(rs, 1);
					Timestamp lastModified = DBUtility.getGmtTimestamp(rs, 2);
					
					result.put(id, lastModified);
				}
			}
		} catch (SQLException e) {
			LT.error("getLastModifiedTimesForIds", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		
		return result;
	}
	
	/**
	 * Deletes the rows whose ids are in the set, passing the ids through a session temporary table
	 * in the same way as getLastModifiedTimesForIds.
	 */
	public void deleteAllByIds(Set<Long> prodInvIds) throws SlmException {
		Connection connection = getConnection();
	
		PreparedStatement stmt = null;
		try
		{
			try (SessionTmpTable tmpTable = new SessionTmpTable(connection, prodInvIds)) {
				StringBuilder sb = new StringBuilder(SQL_DELETE_ALL_BY_IDS);
				sb.append(tmpTable.returnSelect());
				sb.append(")");
				stmt = connection.prepareStatement(sb.toString());
	
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			LT.error("deleteAllByIds", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}
	
	/**
	 * Inserts a row keeping the VO's own id. The oid must be positive so fillStatementFromVO binds
	 * it first, and the statement is wrapped so the identity column accepts an explicit value.
	 */
	public void insertWithId(ProductInventoryVO vo) throws SlmException, SlmException {
		Connection con = null;
		PreparedStatement stmtInsert = null;
		try {
			con = getConnection();
			stmtInsert = con.prepareStatement(surroundWithEnableIdentityInsert(SQL_INSERT_WITH_ID, "adm.prod_inv"));
			fillStatementFromVO(stmtInsert, vo);
			stmtInsert.executeUpdate();
			LT.debug("inserted:" + vo);
		} catch (SQLException e) {
			LT.error("insertWithId", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmtInsert);
		}
	}

	/**
	 * Reads every inventory row, unordered, into memory.
	 */
	public List<ProductInventoryVO> loadAll() throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductInventoryVO> result = new ArrayList<ProductInventoryVO>();

		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_LOAD_ALL);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add((ProductInventoryVO)createVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}

		return result;
	} // loadAll
	
	/**
	 * Same as loadAll, ordered by computer, then start time, then component.
	 */
	public List<ProductInventoryVO> loadAllSortedByComputerIdAndStartTime() throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductInventoryVO> result = new ArrayList<ProductInventoryVO>();

		try {
			con = getConnection();
			stmt = con.prepareStatement(
					SQL_LOAD_ALL + 
					" order by computer_id, start_time, component_id ");
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add((ProductInventoryVO)createVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}

		return result;
	} //loadAllSortedByComputerIdAndStartTime
	
	/**
	 * Runs SQL_INSERT_OR_UPDATE_PROD_INV until a run affects fewer than BATCH_SIZE_FOR_INSERT
	 * rows, committing after each run. Merged rows now match the source's left join to pi and drop
	 * out of the next run. With 7,000,000 eligible rows the runs affect 3,000,000, 3,000,000, then
	 * 1,000,000. With exactly 6,000,000, a third run affects 0 and ends the loop.
	 */
	public void insertOrUpdateComponents(Timestamp etlTime) throws SlmException {

		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ITransactionManager trMgr = TransactionManagerFactory.getTransactionManager();
		
		try {
			// Refreshes statistics on adm.branch, which the merge joins.
			DBUtility.runRunstatsOnTable(conn, " adm.branch ");
			
			stmt = conn.prepareStatement(SQL_INSERT_OR_UPDATE_PROD_INV);
			// The merge's only parameter: the start_time given to new rows.
			DBUtility.setGmtTimestamp(stmt, 1, etlTime);
			
			// the merge handles at most one batch per run, so repeat while full batches are processed
			while (stmt.executeUpdate() == BATCH_SIZE_FOR_INSERT) {
				trMgr.commit();
			}
			
			// Commits the last, partial run.
			trMgr.commit();
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "insertOrUpdateComponents");
			throw SqlUtility.sqlToSlmException(e);
		} catch (TransactionException e) {
			LT.error("Exception during commiting batch of data in insertOrUpdateComponents", e);
			throw new SlmException(e.getErrorCode(), e.getImplementation().getTextParameters());
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
	}
	
	/**
	 * Fills the two placeholders and runs the SLM tag merge as one statement. Each computer name
	 * is wrapped in single quotes with inner quotes doubled, so a'b becomes 'a''b'. The metric
	 * list comes from DBUtility.buildInClause.
	 */
	public void insertForNewSlmTags(short[] slmAggregableMetricIds, List<String> computerNames) throws SlmException {
		Connection conn = getConnection();
		DBUtility.runRunstatsOnTable(conn, " adm.branch ");
		
		try (Statement stmt = conn.createStatement()) {
			String sql = SQL_INSERT_PROD_INV_FOR_NEW_SLM_TAGS.replace(
				COMPUTERS_NAMES_PLACEHOLDER, 
				" in ("+computerNames.stream().map(x -> "'"+String.valueOf(x).replace("'", "''")+"'").collect(Collectors.joining(","))+") "
			).replace(METRICS_PLACEHOLDER, DBUtility.buildInClause(slmAggregableMetricIds));
			
			stmt.executeUpdate(sql);
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "insertForNewSlmTags");
			throw SqlUtility.sqlToSlmException(e);
		}
	}

	public void updateProdInvEndTimesForSlmTagsProductBased() throws SlmException {
		// Runs the end-time merge for inventory rows linked to product usage facts.
		update(SQL_PROD_INV_END_TIMES_FOR_PRODUCT_SLM_TAGS);
	}
	
	/**
	 * Runs the three branch-type corrections; the two simple-to-complex parts depend on this
	 * order, as explained on part 2.
	 */
	public void updateBundleTypesAfterCatalogUpdate() throws SlmException {
		update(SQL_UPDATE_CHANGE_FROM_COMPLEX_TO_SIMPLE);
		update(SQL_UPDATE_CHANGE_FROM_SIMPLE_TO_COMPLEX_PART1);
		update(SQL_UPDATE_CHANGE_FROM_SIMPLE_TO_COMPLEX_PART2);
	}
	
	public void processInventoryForClosedBranches(Timestamp importTime) throws SlmException {
		// Moves or deletes rows of deleted branches as the merge SQL describes.
		update(SQL_MERGE_INVENTORY_FOR_CLOSED_BRANCHES);
	}
	
	/**
	 * Before the merges the DSD table also gets fresh statistics; inventory table statistics are
	 * refreshed in both cases.
	 */
	public void refreashTablesAndIndexesStatistics(boolean beforeMerges) throws SlmException {
		Connection conn = getConnection();
		if (beforeMerges) {
			DBUtility.runRunstatsOnTable(conn, DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME);
		}
		DBUtility.runRunstatsOnTable(conn, ProductInventoryDAO.TABLE_NAME);
	}
	
	/**
	 * Latest row of one hash among rows that are bundle_type 2, confirmed, branch -1 or bundled,
	 * by end_time descending. The dialect helpers limit the result to one row.
	 * findLastByInstanceHash reads the six columns in this order.
	 */
	private final static String SQL_FIND_LAST_CONFIRMED_BY_INSTANCE_HASH =  " select "+getTopRows(1) +
																			"   branch_id, "+
																			"   end_time, "+
																			"   is_shared,  "+
																			"   bundle_id, "+
																			"   status, "+
																			"   confidence_level "+
																			" from "+TABLE_NAME + " "+withUrMSSQL()+
																			" where "+
																			"   instance_hash = ? and ( "+
																			"     bundle_type = 2 or "+
																			"     status = "+CONFIRMED+" or "+
																			"     branch_id = -1 or "+ 
																			"     bundle_id <> 0"+
																			"   ) "+ 
																			" order by end_time desc "+
																			fetchFirstRows(1) +
																			withUrDB2();
	
	/**
	 * Copies branch, sharing, confidence, status and bundle_id from the old row onto every row of
	 * the hash that started after the bound time. A SIMPLE bundle_type stays and any other becomes
	 * COMPLEX_USER_DEFINED; rules are cleared. The parameters bind in column order, then hash,
	 * then time.
	 */
	private final static String SQL_UPDATE_INSTANCE_HASH_AND_BUNDLE_DATA = 
			" update "+ TABLE_NAME +" "+
			" set branch_id = ?, "+
			" bundle_type = ( "+
			"     case "+
			"       when bundle_type = "+BundleType.SIMPLE.getDbValue()+" then "+BundleType.SIMPLE.getDbValue()+" "+
			"       else "+BundleType.COMPLEX_USER_DEFINED.getDbValue()+" "+
			"     end "+
			" ), "+ 
			" bundle_rules = null, "+ 
			" is_shared = ?, "+
			" confidence_level = ?, "+
			" status = ?, "+
			" bundle_id = ? "+
			" where "+ 
			"   instance_hash = ? and start_time > ? ";
	
	/**
	 * For a reinstalled shared hash, takes each other shared row ending at the latest row's end
	 * time but on a different branch. For each row of the hash that started after the bound time,
	 * it inserts a twin carrying the old row's branch and bundle data. Example: latest row on
	 * branch 10, another shared row on branch 20; the new row moves to 10 and gains a twin on 20.
	 */
	private final static String SQL_INSERT_ALL_POSSIBLE_REINSTALLED_SHARES = 
			" insert into " + ProductInventoryDAO.TABLE_NAME + 
			" ( "+
			"   component_id, "+ 
			"   computer_id, "+ 
			"   branch_id, "+
			"   start_time, "+
			"   end_time, "+
			"   bundle_type, "+
			"   is_shared, "+
			"   status, "+
			"   confidence_level, "+
			"   bundle_rules, "+
			"   instance_hash, "+
			"   path_id, "+
			"   version_id "+
			" ) "+
			" select "+ 
			"   pi_new.component_id, "+
			"   pi_new.computer_id, "+
			"   pi_old.branch_id, "+
			"   pi_new.start_time, "+
			"   pi_new.end_time, "+
			"   pi_old.bundle_type, "+
			"   pi_old.is_shared, "+
			"   pi_old.status, "+
			"   pi_old.confidence_level, "+
			"   pi_old.bundle_rules, "+
			"   pi_new.instance_hash, "+
			"   pi_new.path_id, "+
			" 	pi_new.version_id "+
			" from "+ProductInventoryDAO.TABLE_NAME+" pi_old "+withUrMSSQL()+
			" join "+ProductInventoryDAO.TABLE_NAME+" pi_new "+withUrMSSQL()+
			" on "+
			"  pi_new.instance_hash = pi_old.instance_hash and "+
			"  pi_old.id <> pi_new.id and pi_new.start_time > ? "+
			" where "+ 
			"   pi_old.instance_hash = ? and "+
			"   pi_old.is_shared = 1 and "+
			"   pi_old.branch_id <> ? and "+
			"   pi_old.end_time = ? " + withUrDB2();
	
	@SuppressWarnings("resource")
	public boolean processReinstallations(Timestamp lastInventoryExecTime) throws SlmException {
		Connection conn = getConnection();
		PreparedStatement loadStmt = null;
		PreparedStatement findByInstanceHash = null;
		PreparedStatement updateAll = null;
		PreparedStatement insertShared = null;
		
		ResultSet hashesOfReinstallations = null;
		ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
		try {
			findByInstanceHash = conn.prepareStatement(SQL_FIND_LAST_CONFIRMED_BY_INSTANCE_HASH);
			updateAll = conn.prepareStatement(SQL_UPDATE_INSTANCE_HASH_AND_BUNDLE_DATA);
			insertShared = conn.prepareStatement(SQL_INSERT_ALL_POSSIBLE_REINSTALLED_SHARES);
			
			loadStmt = conn.prepareStatement(SQL_LOAD_HASHES_OF_REINSTALLATION_INSTANCES);
			DBUtility.setGmtTimestamp(loadStmt, 1, lastInventoryExecTime);
			
			hashesOfReinstallations = loadStmt.executeQuery();
			Long instanceHash = null;
			
			int count = 1;
			while (hashesOfReinstallations.next()) {
				instanceHash = DBUtility.getLong(hashesOfReinstallations, 1);
				
				ProductInventoryVO oldProdInv = null;
				// A hash with no qualifying earlier row is skipped, but still counts toward the
				// batch size and the return value.
				if ((oldProdInv = findLastByInstanceHash(findByInstanceHash, conn, instanceHash)) != null) {
					int i = 1;
					DBUtility.setLong(updateAll, i++, oldProdInv.getBranchId());
					DBUtility.setBoolean(updateAll, i++, oldProdInv.isShared);
					DBUtility.setShort(updateAll, i++, oldProdInv.getConfidenceLevel());
					DBUtility.setBoolean(updateAll, i++, oldProdInv.getIsConfirmed());
					DBUtility.setLong(updateAll, i++, oldProdInv.getBundleId());
					DBUtility.setLong(updateAll, i++, instanceHash);
					DBUtility.setGmtTimestamp(updateAll, i++, lastInventoryExecTime);
					DBUtility.addBatchUpdate(updateAll);
					
					if (oldProdInv.isShared) {
						i = 1;
						DBUtility.setGmtTimestamp(insertShared, i++, lastInventoryExecTime);
						DBUtility.setLong(insertShared, i++, instanceHash);
						DBUtility.setLong(insertShared, i++, oldProdInv.getBranchId());
						DBUtility.setGmtTimestamp(insertShared, i++, oldProdInv.getEndTime());
						DBUtility.addBatchUpdate(insertShared);
					}
				}
				
				// The check uses count before the increment; starting at 1, batches go out after
				// the 10240th hash, the 20480th, and so on.
				if (count++ % BATCH_RATE_BIGGER == 0) {
					DBUtility.sendBatchUpdate(updateAll);
					DBUtility.sendBatchUpdate(insertShared);
					tx_mgr.commit();
				}
			}
			
			// Sends what remains after the last full batch and commits it.
			DBUtility.sendBatchUpdate(updateAll);
			DBUtility.sendBatchUpdate(insertShared);
			tx_mgr.commit();
			return count > 1;
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "processReinstallations");
			throw SqlUtility.sqlToSlmException(e);
		} catch (TransactionException e) {
			LT.error("Exception during commiting batch of data in processReinstallations", e);
			throw new SlmException(e.getErrorCode(), e.getImplementation().getTextParameters());
		} finally {
			DBUtility.close(hashesOfReinstallations);
			DBUtility.close(loadStmt);
			DBUtility.close(findByInstanceHash);
			DBUtility.close(updateAll);
			DBUtility.close(insertShared);
		}
	}
	
	/**
	 * Hashes with a row started after the bound time where some row of the hash is bundle_type 2,
	 * confirmed, bundled or has a suppressed instance info record. The second condition applies to
	 * every row of the hash, so an older row can qualify it.
	 */
	private static final String SQL_LOAD_HASHES_OF_REINSTALLATION_INSTANCES = 
			" select "+
			" 	distinct p.instance_hash "+
			" from adm.prod_inv p "+
			" left join adm.component_instance_info c "+
			" on p.instance_hash = c.instance_hash and c.suppressed = 1 "+
			" where p.instance_hash in ( "+
			" 	select "+
			" 	instance_hash "+
			" 	from adm.prod_inv "+ 
			" 	where start_time > ? "+
			" ) and ( "+ 
			" 	bundle_type = 2 "+
			" 	or status = " + CONFIRMED + " "+ 
			" 	or bundle_id <> 0"+
			"	or c.instance_hash is not null "+ 
			" ) ";

	/**
	 * Reuses the caller's prepared statement and reads only the first row. The VO is filled with
	 * just the six selected columns, the rest keep their defaults, and null is returned when the
	 * hash has no qualifying row.
	 */
	private ProductInventoryVO findLastByInstanceHash(PreparedStatement stmt, Connection conn, Long instanceHash) throws SlmException {
			ProductInventoryVO result = null;
			ResultSet rs = null;
			try {
				DBUtility.setLong(stmt, 1, instanceHash);
				 rs = stmt.executeQuery();
				
				if (rs.next()) {
					result = new ProductInventoryVO();
					result.setBranchId(DBUtility.getLong(rs, 1));
					result.setEndTime(DBUtility.getGmtTimestamp(rs, 2));
					result.setIsShared(DBUtility.getBoolean(rs, 3));
					result.setBundleId(DBUtility.getLong(rs, 4));
					result.setIsConfirmed(DBUtility.getBoolean(rs, 5));
					result.setConfidenceLevel(DBUtility.getShort(rs, 6));
				}
			} catch (SQLException e) {
				DBUtility.traceSQLException(e, "findLastByInstanceHash");
				throw SqlUtility.sqlToSlmException(e);
			} finally {
				DBUtility.close(rs);
			}
			
			return result;
	} //findLastByInstanceHash
	
	/**
	 * Runs SQL_UPDATE_SCAN_TEMPLATE_ID; needs the DSD table to exist.
	 */
	public void updateScanTemplateId() throws SlmException {
		Connection con = getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(SQL_UPDATE_SCAN_TEMPLATE_ID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/**
	 * Closes open rows missing from the licenseable DSD rows, with end_time set to etlTime.
	 */
	public void closeUninstalledComponents(Timestamp etlTime) throws SlmException {
		Connection con = getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(SQL_CLOSE_UNINSTALLED_COMPONENTS);
			DBUtility.setGmtTimestamp(stmt, 1, etlTime);
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	@Override
	protected PersistentVO createVOFromResultSet(ResultSet rs) throws SQLException {
		int i = 1;

		ProductInventoryVO result = new ProductInventoryVO();
		result.setOid(DBUtility.getLong(rs, i++));
		result.setComponentId(DBUtility.getLong(rs, i++));
		result.setComputerId(DBUtility.getLong(rs, i++));
		result.setPathId(DBUtility.getLong(rs, i++));
		result.setVersionId(DBUtility.getLong(rs, i++));
		result.setBranchId(DBUtility.getLong(rs, i++));
		result.setScanTemplateId(DBUtility.getLong(rs, i++));
		result.setStartTime(DBUtility.getGmtTimestamp(rs, i++));
		result.setEndTime(DBUtility.getGmtTimestamp(rs, i++));
		result.setBundleType(DBUtility.getShort(rs, i++));
		result.setIsShared(DBUtility.getBoolean(rs, i++));
		result.setIsConfirmed(DBUtility.getBoolean(rs, i++));
		result.setConfidenceLevel(DBUtility.getShort(rs, i++));
		result.setBundleRules(DBUtility.getString(rs, i++));
		result.setInstanceHash(DBUtility.getLong(rs, i++));
		result.setLastModified(DBUtility.getGmtTimestamp(rs, i++));
		result.setBundleId(DBUtility.getLong(rs, i++));
		return result;
	} //createVOFromResultSet

	@Override
	protected void fillStatementFromVO(PreparedStatement statement, PersistentVO vo) throws SQLException {
		int i = 1;
		ProductInventoryVO pvo = (ProductInventoryVO) vo;

		if (pvo.getOid() > 0) {
			DBUtility.setLong(statement, i++, pvo.getOid());
		}
		DBUtility.setLong(statement, i++, pvo.getComponentId());
		DBUtility.setLong(statement, i++, pvo.getComputerId());
		DBUtility.setLong(statement, i++, pvo.getBranchId());
		DBUtility.setLong(statement, i++, pvo.getScanTemplateId());
		DBUtility.setGmtTimestamp(statement, i++, pvo.getStartTime());
		DBUtility.setGmtTimestamp(statement, i++, pvo.getEndTime());
		DBUtility.setInteger(statement, i++, pvo.getBundleType());
		DBUtility.setBoolean(statement, i++, pvo.getIsShared());
		DBUtility.setBoolean(statement, i++, pvo.getIsConfirmed());
		DBUtility.setInteger(statement, i++, pvo.getConfidenceLevel());
		DBUtility.setString(statement, i++, pvo.getBundleRules());
		DBUtility.setOptLong(statement, i++, pvo.getInstanceHash());
		DBUtility.setOptLong(statement, i++, pvo.getPathId());
		DBUtility.setLong(statement, i++, pvo.getVersionId());
		DBUtility.setLong(statement, i++, pvo.getBundleId());
	} // fillStatementFromVO

	/**
	 * Row of adm.prod_inv. Defaults are instanceHash -1, scanTemplateId 0 and isConfirmed false,
	 * while isShared stays null until set.
	 */
	public static class ProductInventoryVO extends PersistentVO {

		private long computerId;

		private long componentId;
		private long branchId;
		private long pathId;
		private long versionId;
		private long scanTemplateId = 0;
		private Timestamp startTime;
		private Timestamp endTime;
		private short bundleType;
		private Boolean isShared;
		private Boolean isConfirmed = false;
		private short confidenceLevel;
		private long instanceHash = -1;
		private String bundleRules;
		private long bundleId;

		public long getComputerId() {
			return computerId;
		}

		public void setComputerId(long computerId) {
			this.computerId = computerId;
		}
		
		public long getInstanceHash() {
			return instanceHash;
		}

		public void setInstanceHash(long instanceHash) {
			this.instanceHash = instanceHash;
		}
		
		/**
		 * Returns the inherited oid, the same value as getOid.
		 */
		public long getId() {
			return oid;
		}
		
		public long getComponentId() {
			return componentId;
		}

		public void setComponentId(long componentId) {
			this.componentId = componentId;
		}
		
		public long getPathId() {
			return pathId;
		}

		public void setPathId(long pathId) {
			this.pathId = pathId;
		}
		
		public long getVersionId() {
			return versionId;
		}

		public void setVersionId(long versionId) {
			this.versionId = versionId;
		}
		
		public long getBranchId() {
			return branchId;
		}

		public void setBranchId(long branchId) {
			this.branchId = branchId;
		}
		
		public long getScanTemplateId() {
			return scanTemplateId;
		}

		public void setScanTemplateId(long scanTemplateId) {
			this.scanTemplateId = scanTemplateId;
		}

		public Timestamp getStartTime() {
			return startTime;
		}

		public void setStartTime(Timestamp startTime) {
			this.startTime = startTime;
		}

		public Timestamp getEndTime() {
			return endTime;
		}

		public void setEndTime(Timestamp endTime) {
			this.endTime = endTime;
		}
		
		public short getBundleType() {
			return bundleType;
		}

		public void setBundleType(short bundleType) {
			this.bundleType = bundleType;
		}

		public Boolean getIsShared() {
			return isShared;
		}

		public void setIsShared(Boolean isShared) {
			this.isShared = isShared;
		}
		
		public Boolean getIsConfirmed() {
			return isConfirmed;
		}

		public void setIsConfirmed(Boolean isConfirmed) {
			this.isConfirmed = isConfirmed;
		}

		public short getConfidenceLevel() {
			return confidenceLevel;
		}

		public void setConfidenceLevel(short confidenceLevel) {
			this.confidenceLevel = confidenceLevel;
		}
		
		public String getBundleRules() {
			return bundleRules;
		}

		public void setBundleRules(String bundleRules) {
			this.bundleRules = bundleRules;
		}

		@Override
		public Timestamp getLastModified() {
			// Only delegates to the inherited value.
			return super.getLastModified();
		}

		public long getBundleId() {
			return bundleId;
		}

		public void setBundleId(long bundleId) {
			this.bundleId = bundleId;
		}

		@Override
		public String toString() {
			return "ProductInventoryVO [componentId=" + componentId + ", computerId=" + computerId + ", branchId=" + branchId
					+ ", pathId=" + pathId + ", scanTemplateId=" + scanTemplateId + ", startTime=" + startTime + ", endTime=" + endTime
					+ ", bundleType=" + bundleType + ", isShared=" + isShared + ", isConfirmed=" + isConfirmed + ", confidenceLevel="
					+ confidenceLevel + ", instanceHash=" + instanceHash + ", bundleRules=" + bundleRules + ", versionId=" + versionId + "]";
		}

	} // class ProductInventoryVO
	
	
	/**
	 * Confirms the given ids through SQL_CONFIRM_INSTANCES, with updateTime as the last_modified
	 * limit. It returns a new list holding the input ids in input order, whichever rows the merge
	 * actually changed.
	 */
	public List<Long> confirmInstances(List<Long> prodInvsIdsToUpdate, Timestamp updateTime) throws SlmException {
		LT.debug("confirmInstances(List<Long> prodInvsIdsToUpdate, Timestamp updateTime)");
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Connection conn = getConnection();
		List<Long> confirmedInstances = new ArrayList<Long>(prodInvsIdsToUpdate);
		
		try {
			try (SessionTmpTable tmpTable = new SessionTmpTable(conn, prodInvsIdsToUpdate)) {
				// The id select from the session temporary table replaces the IN_CLAUSE token
				// before the statement is prepared.
				stmt = conn.prepareStatement(SQL_CONFIRM_INSTANCES.replaceAll(IN_CLAUSE, tmpTable.returnSelect()));
				DBUtility.setGmtTimestamp(stmt, 1, updateTime);
				stmt.execute();
			}
		} catch (SQLException e) {
			// When the driver chains a further SQLException, that one is logged and converted in
			// place of the outer one.
			SQLException nextException = e.getNextException();
			if (nextException != null) {
				e = nextException;
			}
			LT.error("confirmInstances", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		
		return confirmedInstances;
	} // confirmInstances
	
	/**
	 * Returns every matching row. pathId is the third argument but is bound last, matching the
	 * order of the SQL placeholders.
	 */
	public List<ProductInventoryVO> findByComputerComponentPathAndTime(
			long computerId
	
			,long componentId
			,long pathId
			
			,Timestamp startTime
			,Timestamp endTime) throws SlmException {

		List<ProductInventoryVO> result = new ArrayList<ProductInventoryVO>();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Connection conn = getConnection();
		try {
			StringBuffer query = new StringBuffer(SQL_FIND_FOR_COMPUTER_COMPONENT_PATH_AND_TIME);
			stmt = conn.prepareStatement(query.toString());
			int i = 1;
			DBUtility.setLong(stmt, i++, computerId);
			DBUtility.setLong(stmt, i++, componentId);
			DBUtility.setGmtTimestamp(stmt, i++, startTime);
			DBUtility.setGmtTimestamp(stmt, i++, endTime);
			DBUtility.setLong(stmt, i++, pathId);

			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add((ProductInventoryVO)createVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "findByComputerComponentPathAndTime");
			throw SqlUtility.sqlToSlmException(e);
		} finally {

			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		return result;
	} // findByComputerComponentPathAndTime
	
	
	/**
	 * Returns every row of the computer on the given branch and path.
	 */
	public List<ProductInventoryVO> findByComputerBranchPath(
			long computerId
	
			,long branchId
			,long pathId) throws SlmException {

		List<ProductInventoryVO> result = new ArrayList<ProductInventoryVO>();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Connection conn = getConnection();
		try {
			StringBuffer query = new StringBuffer(SQL_FIND_FOR_COMPUTER_BRANCH_PATH);
			stmt = conn.prepareStatement(query.toString());
			int i = 1;
			DBUtility.setLong(stmt, i++, computerId);
			DBUtility.setLong(stmt, i++, branchId);
			DBUtility.setLong(stmt, i++, pathId);

			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add((ProductInventoryVO)createVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "findByComputerComponentPathAndTime");
			throw SqlUtility.sqlToSlmException(e);
		} finally {

			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		return result;
	} // findByComputerBranchPath
	
	/**
	 * Returns the first matching row only, or null when none matches.
	 */
	public ProductInventoryVO findEqualAsThePassedOne(
			long computerId
			, long componentId
			, long releaseId
			, long filePathId
			, Timestamp startTime
			, Timestamp endTime) throws SlmException {
		
		ProductInventoryVO result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Connection conn = getConnection();
		try {
			stmt = conn.prepareStatement(SQL_FIND_EQUALS_AS_PASSED_ONE);
			int i = 1;
			DBUtility.setLong(stmt, i++, computerId);
			DBUtility.setLong(stmt, i++, componentId);
			DBUtility.setLong(stmt, i++, releaseId);
			DBUtility.setLong(stmt, i++, filePathId);
			DBUtility.setGmtTimestamp(stmt, i++, startTime);
			DBUtility.setGmtTimestamp(stmt, i++, endTime);

			rs = stmt.executeQuery();
			if (rs.next()) {
				result = (ProductInventoryVO)createVOFromResultSet(rs);
			}
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "findEqualAsThePassedOne");
			throw SqlUtility.sqlToSlmException(e);
		} finally {

			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		
		return result;
	} //findEqualAsThePassedOne
	
	/**
	 * Work-table layout. %QUERY_PLACEHOLDER_1% receives extra column definitions: scan_template_id
	 * for the DSD table and nothing for the scan templates table. Inserts that omit path, file
	 * name, size or licenseable get 0, 0, 0 and 1.
	 */
	private static final String SQL_CREATE_TMP_TABLE = createTable(TABLE_NAME_PLACEHOLDER, 
																	   "( "+
																	   "  instance_hash                bigint not null, "+
																	   "  fact_id                      bigint not null, "+
																	   "  fact_type                    smallint not null, "+
																	   "  computer_id                  bigint not null, "+
																	   "  component_id                 bigint not null, "+
																	   "  is_ibm                       smallint not null, "+
																	   "  version_id                   bigint not null, "+
																	   "  path_id                      bigint not null default 0,  "+
																	   "  file_name_id                 bigint not null default 0,  "+
																	   "  file_size                    bigint not null default 0,  "+
																	   "  licenseable                  smallint not null default 1 %QUERY_PLACEHOLDER_1%) ",
																	   " not logged initially"); 
	
	/**
	 * One column of ids, filled by SQL_POPULATE_TMP_TABLE_WITH_COMPUTER_IDS_FOR_SHARE_DISKS.
	 */
	private static final String SQL_CREATE_TMP_TABLE_WITH_SHARE_DISKS_IDS = createTable(SCAN_TEMPLATES_IDS_TABLE_NAME, 
																					   "( "+
																					   "  id bigint not null) ",
																					   " not logged initially"); 
	
	/**
	 * The union gives each id once, whether it comes from shared disks or from templates linked to
	 * live computer groups.
	 */
	private static final String SQL_POPULATE_TMP_TABLE_WITH_COMPUTER_IDS_FOR_SHARE_DISKS = 
			" insert into " + SCAN_TEMPLATES_IDS_TABLE_NAME +
			" (id) " +
			" (select scan_template_id as id from sam.shared_disks_table where scan_template_id is not null " +
			"	union " +
			" select st.id from sam.scan_templates st " +
			" join sam.computer_group_scan_templates_rels r on r.scan_template_id = st.id " +
			" join dbo.computer_groups_persistent cg on cg.id = r.computer_group_id and cg.deleted = 0)";
	
	/**
	 * File facts listed in adm.ff_to_process. The version comes from the fact when the fact has
	 * one, otherwise from the component. The placeholder receives the computer filter.
	 */
	private static final String SQL_SELECT_FOR_INSERT_FILE_FACTS_PART = 
			" select distinct " +
			"   sms.id as fact_id, " + RuleType.FILE +" as fact_type, "+
			"   sms.computer_id, "+ 
			"   comp.id as component_id, "+
			"   comp.is_ibm as is_ibm, "+
			"   case when sms.version is not null then sms.version_id else comp.version_id end as version_id, "+ 
			"   sms.install_path_id as path_id, "+ 
			"   sms.file_name_id as file_name_id, "+ 
			"   sms.size as file_size "+
			" from adm.ff_to_process tmp " + withUrMSSQL() +
			" inner join sam.software_components comp " + withUrMSSQL() + " on comp.id = tmp.component_id "+
			" inner join sam.file_facts_scd sms " + withUrMSSQL() +
			" on sms.id = tmp.id %QUERY_PLACEHOLDER_1% ";
	
	/**
	 * CIT facts through current signature and CIT rule matches; the path comes from the CIT fact
	 * and the file data from the rule.
	 */
	private static final String SQL_SELECT_FOR_INSERT_CIT_FACTS_PART = 
			" select distinct "+
			"   ff.id as fact_id, "+ RuleType.CIT +" as fact_type, "+
			"   sms.computer_id, "+
			"   comp.id as component_id, "+  
			"   comp.is_ibm as is_ibm, "+
			"   comp.version_id as version_id, "+ 
			"   ff.install_path_id as path_id, "+  
			"   fr.file_name_id as file_name_id, "+
			"   fr.file_size as file_size "+
		    " from sam.signature_matches_scd sms "+withUrMSSQL()+
		    " inner join sam.signature_roots s "+withUrMSSQL()+" on sms.signature_id = s.root_id "+
		    " inner join sam.software_components comp "+withUrMSSQL()+" on comp.guid = s.discoverable_guid "+
		    " inner join sam.cit_rules_with_updated fr "+withUrMSSQL()+" on s.id = fr.signature_id "+
		    " inner join sam.cit_rule_matches_persistent frmp "+withUrMSSQL()+" on fr.id = frmp.cit_rule_id and "+
		    " frmp.deleted = 0 "+
		    " inner join sam.cit_rule_matches_scd frms "+withUrMSSQL()+" on frms.id = frmp.id and "+
		    " frms.computer_id = sms.computer_id and frms.valid_to = "+DBUtility.printMaxTimestamp()+
		    " inner join sam.cit_facts_scd ff "+withUrMSSQL()+" on frms.computer_id = ff.computer_id and "+
		    " frmp.cit_fact_id = ff.id and ff.valid_to = "+DBUtility.printMaxTimestamp()+
			" where sms.valid_to = "+DBUtility.printMaxTimestamp()+" %QUERY_PLACEHOLDER_1% ";
	
	/**
	 * ISO tag facts; file_size -2 marks a missing size, which the details view shows as null.
	 */
	private static final String SQL_SELECT_FOR_INSERT_ISOTAG_FACTS_PART = 
			"   select distinct "+             
			"     sms.id as fact_id, "+ RuleType.ISOTAG +" as fact_type, "+
			"     sms.computer_id as computer_id, "+
			"     comp.id as component_id, "+  
			"     comp.is_ibm as is_ibm, "+
			"     sms.version_id as version_id, "+ 
			"     sms.install_path_id as path_id, "+  
			"     sms.file_name_id as file_name_id, "+
			"     -2 as file_size "+
			"   from sam.isotag_facts_scd sms "+withUrMSSQL()+             
			"   inner join sam.isotag_rule_matches frm "+withUrMSSQL()+" on sms.computer_id = frm.computer_id and "+
			"   sms.id = frm.isotag_fact_id "+               
			"   inner join sam.isotag_rules fr "+withUrMSSQL()+" on fr.id = frm.isotag_rule_id "+
			"   inner join sam.signature_roots s "+withUrMSSQL()+" on fr.signature_id = s.root_id "+                   
			"   inner join sam.software_components comp "+withUrMSSQL()+" on comp.guid = s.discoverable_guid "+ 
			"   where sms.valid_to = "+DBUtility.printMaxTimestamp()+" %QUERY_PLACEHOLDER_1% ";
	
	/**
	 * Filter rule facts; these carry no path or file name, so both are 0.
	 */
	private static final String SQL_SELECT_FOR_INSERT_FILTER_FACTS_PART =
			" select distinct "+
			"   frmp.fact_id as fact_id, "+ RuleType.FILTER +" as fact_type, "+
			"   sms.computer_id, "+
			"   comp.id as component_id, "+  
			"   comp.is_ibm as is_ibm, "+
			"   comp.version_id as version_id, "+ 
			"   0 as path_id, "+  
			"   0 as file_name_id, "+
			"   -2 as file_size "+
		    " from sam.signature_matches_scd sms "+withUrMSSQL()+
		    " inner join sam.signature_roots s "+withUrMSSQL()+" on sms.signature_id = s.root_id "+
		    " inner join sam.software_components comp "+withUrMSSQL()+" on comp.guid = s.discoverable_guid "+
		    " inner join sam.filter_rules fr "+withUrMSSQL()+" on s.id = fr.signature_id "+
		    " inner join sam.filter_rule_matches_persistent frmp "+withUrMSSQL()+" on fr.id = frmp.filter_rule_id and "+
		    " frmp.deleted = 0 "+
		    " inner join sam.filter_rule_matches_scd frms "+withUrMSSQL()+" on frms.id = frmp.id and "+
		    " frms.computer_id = sms.computer_id and frms.valid_to = "+DBUtility.printMaxTimestamp()+
			" where sms.valid_to = "+DBUtility.printMaxTimestamp()+" %QUERY_PLACEHOLDER_1% ";
	
	/**
	 * Registry rule facts, keyed by the package fact id, without path or file name.
	 */
	private static final String SQL_SELECT_FOR_INSERT_REGISTRY_FACTS_PART =
			" select distinct "+
			"   frmp.package_fact_id as fact_id, "+ RuleType.REGISTRY +" as fact_type, "+
			"   sms.computer_id, "+
			"   comp.id as component_id, "+  
			"   comp.is_ibm as is_ibm, "+
			"   comp.version_id as version_id, "+ 
			"   0 as path_id, "+  
			"   0 as file_name_id, "+
			"   -2 as file_size "+
		    " from sam.signature_matches_scd sms "+withUrMSSQL()+
		    " inner join sam.signature_roots s "+withUrMSSQL()+" on sms.signature_id = s.root_id "+
		    " inner join sam.software_components comp "+withUrMSSQL()+" on comp.guid = s.discoverable_guid "+
		    " inner join sam.registry_rules fr "+withUrMSSQL()+" on s.id = fr.signature_id "+
		    " inner join sam.registry_rule_matches_persistent frmp "+withUrMSSQL()+" on fr.id = frmp.registry_rule_id and "+
		    " frmp.deleted = 0 "+
		    " inner join sam.registry_rule_matches_scd frms "+withUrMSSQL()+" on frms.id = frmp.id and "+
		    " frms.computer_id = sms.computer_id and frms.valid_to = "+DBUtility.printMaxTimestamp()+
			" where sms.valid_to = "+DBUtility.printMaxTimestamp()+" %QUERY_PLACEHOLDER_1% ";
	
	
	/**
	 * SLM tag facts already linked to inventory rows and last seen after the current UTC date. It
	 * has no computer filter placeholder, so both table modes receive the same rows.
	 */
	private static final String SQL_SELECT_FOR_INSERT_SLMTAG_FACTS_PART =
			" select distinct "+
			"   sms.id as fact_id, "+ RuleType.SLMTAG +" as fact_type, "+
			"   sms.computer_id, "+
			"   comp.id as component_id, "+  
			"   comp.is_ibm as is_ibm, "+
			"   comp.version_id as version_id, "+ 
			"   sms.path_id, "+  
			"   0 as file_name_id, "+
			"   -2 as file_size "+
		    " from sam.expanded_usage_facts sms "+withUrMSSQL()+
		    " join sam.persistent_id_mappings pim "+withUrMSSQL()+
		    " on "+
		    "   sms.persistent_id = pim.persistent_id and "+
		    "   pim.type = "+ExpandedUsageMatchType.PRODUCT.getNum()+" and "+
		    "   sms.status = "+ExpandedUsageMatchStatus.OK.getNum()+" "+
		    " join sam.expanded_usage_inventory_rels rels "+withUrMSSQL()+
		    " on rels.fact_id = sms.id "+
		    " join "+TABLE_NAME+" pi "+withUrMSSQL()+
		    " on pi.instance_hash = rels.instance_hash "+
		    " join sam.software_components comp "+withUrMSSQL()+
		    " on comp.id = pi.component_id "+
			" where comp.definition_source_remote_id = "+DefinitionSource.IBM_SLM_TAG+" and "+
			"   sms.last_seen > "+currentUTCDate();
	
	
	/**
	 * Wraps the fact query in a common table expression named tmp_inv.
	 */
	private static final String SQL_SELECT_AND_INSERT_INTO_TMP_TABLE_PART_1 = 
			"with tmp_inv (fact_id, fact_type, computer_id, component_id, is_ibm, version_id, path_id, file_name_id, file_size) as ( "+
			"%QUERY_PLACEHOLDER_1%"+
			") ";
	
	/**
	 * %QUERY_PLACEHOLDER_2% supplies the instance_hash value: 0 for scan templates, else
	 * sam.instance_hash with path -1 for non-IBM.
	 */
	private static final String SQL_SELECT_AND_INSERT_INTO_TMP_TABLE_PART_2 = 
			"select " +
			"	tmp_inv.fact_id, " +
			"	tmp_inv.fact_type, " +
			"	tmp_inv.computer_id, " +
			"	tmp_inv.component_id, " +
			"	tmp_inv.is_ibm, " +
			"	tmp_inv.version_id, " +
			"	tmp_inv.path_id, " +
			"	tmp_inv.file_name_id, " +
			"	tmp_inv.file_size, " +
			"%QUERY_PLACEHOLDER_2%" +
			"from tmp_inv " +withUrDB2();
	
	// keeps only one result per component (ISV components) coming from scan templates
	private static final String SQL_REMOVE_POTENTIAL_DUPLICATED_SCAN_TEMPLATES_RESULTS_ISV_PART = 
			" delete from " + SCAN_TEMPLATES_INVENTORY_TABLE_NAME +
			" where not exists ( " +
			"	select * " +
			"	from ( " +
			"		select component_id, computer_id from ( " +
			"			select component_id, computer_id, row_number() over (partition by component_id order by computer_id asc) as nr " +
			"			from " + SCAN_TEMPLATES_INVENTORY_TABLE_NAME +
			" 			where is_ibm = 0 " +
			"		) innerTmp where nr = 1 " +
			"	) tmp " +
			"	where " + SCAN_TEMPLATES_INVENTORY_TABLE_NAME + ".component_id = tmp.component_id and " +
			SCAN_TEMPLATES_INVENTORY_TABLE_NAME + ".computer_id = tmp.computer_id " +
			" ) and is_ibm = 0 ";
	
	// keeps only one result per component and path (IBM components) coming from scan templates
	private static final String SQL_REMOVE_POTENTIAL_DUPLICATED_SCAN_TEMPLATES_RESULTS_IBM_PART = 
			" delete from " + SCAN_TEMPLATES_INVENTORY_TABLE_NAME +
			" where not exists ( " +
			"	select * " +
			"	from ( " +
			"		select component_id, computer_id, path_id from ( " +
			"			select component_id, computer_id, path_id, row_number() over (partition by component_id, path_id order by computer_id asc) as nr " +
			"			from " + SCAN_TEMPLATES_INVENTORY_TABLE_NAME +
			" 			where is_ibm = 1 " +
			"		) innerTmp where nr = 1 " +
			"	) tmp " +
			"	where " + SCAN_TEMPLATES_INVENTORY_TABLE_NAME + ".component_id = tmp.component_id and " +
			SCAN_TEMPLATES_INVENTORY_TABLE_NAME + ".computer_id = tmp.computer_id and " +
			SCAN_TEMPLATES_INVENTORY_TABLE_NAME + ".path_id = tmp.path_id " +
			" ) and is_ibm = 1 ";
	
	/**
	 * DB2 takes the WITH clause after the insert column list, while other databases take it before
	 * INSERT; the choice is made once, when the class loads.
	 */
	private static final String SQL_SELECT_AND_INSERT_INTO_TMP_TABLE = 
			(isDB2() ? "" : SQL_SELECT_AND_INSERT_INTO_TMP_TABLE_PART_1)   +
			" insert into " + TABLE_NAME_PLACEHOLDER +
			" ( " +
			"   fact_id, " +
			"   fact_type, " + 
			"   computer_id, " + 
			"   component_id, " +
			"	is_ibm, " +
			"   version_id, " +
			"   path_id, " +
			"   file_name_id, " +
			"   file_size, " +
			"   instance_hash " +
			" ) " +
			(isDB2() ? SQL_SELECT_AND_INSERT_INTO_TMP_TABLE_PART_1 : "") + 
			SQL_SELECT_AND_INSERT_INTO_TMP_TABLE_PART_2;

	/**
	 * Leaves only one licenseable record per computer and component (and per path for IBM components);
	 * the others are marked as not licenseable. Records are preferred by fact type, then by the newest version.
	 */
	private static final String SQL_REMOVE_DUPLICATE_FROM_TMP_TABLE = 
			" merge into %TABLE_NAME_PLACEHOLDER% dsd" +
			" using (" +
			"	select " +
			"		fact_id, " +
			"		fact_type, " +
			"		component_id, " +
			"		case " +
			"			when is_ibm = 0 then row_number() over(partition by computer_id, component_id order by fact_type, ver.sort_key desc, ver.version desc, fact_id desc) " +
			"			else row_number() over(partition by computer_id, component_id, path_id order by fact_type, ver.sort_key desc, ver.version desc, fact_id desc) " +
			"		end as num " +
			"	from %TABLE_NAME_PLACEHOLDER% join sam.versions ver on ver.id = version_id where licenseable = 1 " +
			" ) tmp on tmp.num > 1 and dsd.fact_id = tmp.fact_id and dsd.fact_type = tmp.fact_type and dsd.component_id = tmp.component_id " +
			" when matched then update set dsd.licenseable = 0" + semicolonForMSSQL();
	
	/**
	 * Across the whole DSD table, keeps one licenseable row per instance_hash: lowest fact_type,
	 * then highest fact_id. Two FILE rows with ids 40 and 55 on one hash leave 55.
	 */
	private final static String SQL_ULTIMATE_REMOVE_DUPLICATE_FROM_TMP_TABLE = 
			" merge into " + DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME + " dsd" +
			" using (" +
			"	select " +
			"		fact_id, " +
			"		fact_type, " +
			"		instance_hash, " +
			"		row_number() over(partition by instance_hash order by fact_type, fact_id desc) as num " +
			"	from " + DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME + " where licenseable = 1 " +
			" ) tmp on tmp.num > 1 and dsd.fact_id = tmp.fact_id and dsd.fact_type = tmp.fact_type and dsd.instance_hash = tmp.instance_hash " +
			" when matched then update set dsd.licenseable = 0" + semicolonForMSSQL(); 
	
	/**
	 * Finds computer and component pairs with more than one licenseable row: IBM rows with path -1
	 * or 0, or non-IBM rows. Only rows with a negative scan_template_id are marked; rows from the
	 * regular fact queries keep the default 0 and stay licenseable.
	 */
	private static final String SQL_REMOVE_POTENTIAL_ISV_DUPLICATES_FROM_SCAN_TEMPLATES = 
		" merge into " + DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME + " dsd" +
		" using ( " +
		"	select computer_id, component_id from " + DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME + 
		" where path_id in (-1, 0) and is_ibm = 1 and licenseable = 1 group by computer_id, component_id having count(*) > 1 " + 
		" union all" +
		" select computer_id, component_id from " + DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME + 
		" where is_ibm = 0 and licenseable = 1 group by computer_id, component_id having count(*) > 1 " +
		" ) tmp on " +
		"	tmp.computer_id = dsd.computer_id and tmp.component_id = dsd.component_id and scan_template_id < 0 " +
		" when matched then update set dsd.licenseable = 0" + semicolonForMSSQL();
	
	
	/**
	 * When a component on a computer is found both with a path (path_id > 0) and without one (path_id = 0),
	 * the records without a path are marked as not licenseable.
	 */
	private static final String SQL_DELETE_RECOREDS_WITHOUT_PATH_WHEN_THERE_ARE_OTHER_INSTANCES_WITH_PATH = 
			"merge into " + TABLE_NAME_PLACEHOLDER + " t using ( " +
			"	select t1.computer_id, t1.component_id " +
			"	from " + TABLE_NAME_PLACEHOLDER + " t1 " +
			"	join " + TABLE_NAME_PLACEHOLDER + " t2 "+
			"	on t1.computer_id = t2.computer_id " +
			"		and t1.component_id = t2.component_id " +
			"		and t1.path_id > 0 " +
			"		and t2.path_id = 0 " +
			"	where t1.licenseable = 1 and t2.licenseable = 1 " +
			"	group by t1.computer_id, t1.component_id " +
			") as tmp " +
			"on " +
			"	t.computer_id = tmp.computer_id " +
			"	and t.component_id = tmp.component_id " +
			"	and t.path_id = 0 " +
			"when matched then update set t.licenseable = 0" + semicolonForMSSQL();

	/**
	 * Index templates: %QUERY_PLACEHOLDER_1% takes the prefix passed to createIndex and the table
	 * token the table. Prefix "dsd" gives a name ending dsd_idx00, here on licenseable.
	 */
	private static final String SQL_CREATE_INDEX_ON_TMP_TABLE_00 = createIndex(
			"create index " + indexNamePrefix("adm") + "%QUERY_PLACEHOLDER_1%" + "_idx00 " +
		    "ON " + TABLE_NAME_PLACEHOLDER + "(" +
		    "  licenseable) ", "collect statistics");
	/**
	 * Index on computer, component and path, used by the duplicate checks.
	 */
	private static final String SQL_CREATE_INDEX_ON_TMP_TABLE_01 = createIndex(
			"create index " + indexNamePrefix("adm") + "%QUERY_PLACEHOLDER_1%" + "_idx01 " +
		    "ON " + TABLE_NAME_PLACEHOLDER + "(" +
		    "  computer_id, component_id, path_id" +
		    ") ", "collect statistics");
	/**
	 * Index on instance_hash, used by the merges that join on the hash.
	 */
	private static final String SQL_CREATE_INDEX_ON_TMP_TABLE_02 = createIndex(
			"create index " + indexNamePrefix("adm") + "%QUERY_PLACEHOLDER_1%" + "_idx02 " +
		    "ON " + TABLE_NAME_PLACEHOLDER + "(" +
		    "  instance_hash" +
		    ") ", "collect statistics");
	/**
	 * Index on component_id.
	 */
	private static final String SQL_CREATE_INDEX_ON_TMP_TABLE_03 = createIndex(
			"create index " + indexNamePrefix("adm") + "%QUERY_PLACEHOLDER_1%" + "_idx03 " +
		    "ON " + TABLE_NAME_PLACEHOLDER + "(" +
		    "  component_id" +
		    ") ", "collect statistics");
	/**
	 * Index on path_id.
	 */
	private static final String SQL_CREATE_INDEX_ON_TMP_TABLE_04 = createIndex(
			"create index " + indexNamePrefix("adm") + "%QUERY_PLACEHOLDER_1%" + "_idx04 " +
		    "ON " + TABLE_NAME_PLACEHOLDER + "(" +
		    "  path_id" +
		    ") ", "collect statistics");
	
	/**
	 * Counts non-deleted scan templates linked to non-deleted computer groups.
	 */
	private final static String SQL_GET_NUMBER_OF_USED_SCAN_TEMPLATES_GENERAL = 
			" select count(distinct st.id) from sam.scan_templates st " +
			" join sam.computer_group_scan_templates_rels rels on rels.scan_template_id = st.id " +
			" join dbo.computer_groups_persistent cgp on cgp.id = rels.computer_group_id and cgp.deleted = 0 " +
			" where st.is_deleted = 0 ";
	/**
	 * Counts non-deleted scan templates attached to shared disks.
	 */
	private final static String SQL_GET_NUMBER_OF_USED_SCAN_TEMPLATES_SHARE_DISKS = 
			" select count(distinct st.id) from sam.scan_templates st " +
			" join sam.shared_disks sd on sd.scan_template_id = st.id " +
			" where st.is_deleted = 0 ";
	private static final String SQL_DELETE_RECORDS_FOR_COMPUTERS_WITHOUT_IPADDRESS_OR_HOSTNAME_FROM_TMP_TABLE = 
			" delete from "+ DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME +
			" where computer_id in ( "+
			"	select computer_id from ibm.computer_hw where ip is null and hostname is null and deleted = 0 "+
			" ) " ;
	/**
	 * File sizes of -2 are shown as null. Rows whose path or file name id has no match in
	 * adm.paths or adm.file_names are left out by the inner joins.
	 */
	private static final String SQL_CREATE_PROD_INV_DETAILS_VIEW  = 
			" create view " + PROD_INV_DETAILS_VIEW_NAME + " ( "+
		    "  instance_hash, discovery_path, file_size, file_name, fact_type, fact_id "+
		    " ) as ( "+ 
		    " 	select "+ 
		    " 		cp.instance_hash, "+
		    "        p.path as discovery_path, "+
		    "        case when (cp.file_size = -2) then null else cp.file_size end as file_size, "+
		    "        n.name as file_name, "+
		    "        cp.fact_type, "+
		    "        cp.fact_id "+
		    " from " +ProductInventoryDAO.CURRENT_PROD_INV_DETAILS_TABLE_NAME +" cp "+
		    " join adm.paths p on cp.path_id = p.id "+
		    " join adm.file_names n on cp.file_name_id = n.id "+
		    " ) ";
				   
	
	/**
	 * Static cache shared by every instance. It is computed on the first processScanTemplates call
	 * and never reset here; populateDSDTableBasedOnScanTemplatesInventory reads it directly, so
	 * processScanTemplates must run first.
	 */
	public static Integer processScanTemplatesCache = null;
	/**
	 * Adds 1 when any group-linked template exists and 2 when any shared-disk template exists: 0
	 * means neither, 3 means both.
	 */
	public Integer processScanTemplates() throws SlmException {
		if (processScanTemplatesCache == null) {
			processScanTemplatesCache = 0;
			if (getNumberFromQuery(SQL_GET_NUMBER_OF_USED_SCAN_TEMPLATES_GENERAL) > 0) {
				processScanTemplatesCache++;
			}
			if (getNumberFromQuery(SQL_GET_NUMBER_OF_USED_SCAN_TEMPLATES_SHARE_DISKS) > 0) {
				processScanTemplatesCache += 2;
			}
		}
		
		return processScanTemplatesCache;
	}
	
	/**
	 * Copies each scan template result to every current member of each live computer group linked
	 * to the template. Templates also used for shared disks are left out. The hash is computed
	 * with the real computer id, and scan_template_id keeps the template id.
	 */
	private static final String SQL_POPULATE_DSD_BASED_ON_SCAN_TEMPLATES = 
			"insert into " + DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME + 
			" (fact_id, fact_type, computer_id, component_id, is_ibm, version_id, path_id, file_name_id," +
			" file_size, scan_template_id, licenseable, instance_hash) " +
			" 	select distinct " + 
			"   	sti.fact_id as fact_id, " +
			"		sti.fact_type as fact_type, " +
			"		cgm.computer_id, " +
			"		sti.component_id, " +
			"		sti.is_ibm, " +
			"		sti.version_id as version_id, " +
			"		sti.path_id, " +
			"		sti.file_name_id, " +
			"		sti.file_size, " +
			"		sti.computer_id as scan_template_id, " +
			"		sti.licenseable as licenseable, " +
			"		sam.instance_hash(cgm.computer_id, sti.component_id, (case when sti.is_ibm = 0 then -1 else sti.path_id end)) as instance_hash " +
			"	from " + SCAN_TEMPLATES_INVENTORY_TABLE_NAME + " sti " +
			"	join sam.scan_templates st on st.id = sti.computer_id and st.is_deleted = 0 " +
			"	join sam.computer_group_scan_templates_rels rels on rels.scan_template_id = st.id " +
			"	join dbo.computer_groups_persistent cgp on cgp.id = rels.computer_group_id and cgp.deleted = 0 " +
			"	join dbo.computer_group_memberships_scd cgm on cgm.computer_group_id = rels.computer_group_id and cgm.valid_to = "+DBUtility.printMaxTimestamp()+" " +
			"   where not exists (select sdt.scan_template_id from sam.shared_disks_table sdt where sdt.scan_template_id = st.id) ";
	
	/**
	 * Copies shared-disk template results to the computers that mount the disk when the result
	 * path is the exported directory or below it. With the directory /mnt/share, /mnt/share/app
	 * matches and /mnt/shared does not.
	 */
	private static final String SQL_POPULATE_DSD_BASED_ON_SCAN_TEMPLATES_FOR_SHARED_DIDKS = 
			"insert into " + DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME + 
			" (fact_id, fact_type, computer_id, component_id, is_ibm, version_id, path_id, file_name_id," +
			" file_size, scan_template_id, licenseable, instance_hash) " +
			" 	select distinct " +
			"   	sti.fact_id as fact_id, " +
			"		sti.fact_type as fact_type, " +
			"		rels.computer_id, " +
			"		sti.component_id, " +
			"		sti.is_ibm, " +
			"		sti.version_id as version_id, " +
			"		sti.path_id, " +
			"		sti.file_name_id, " +
			"		sti.file_size, " +
			"		sti.computer_id as scan_template_id, " +
			"		sti.licenseable as licenseable, " +
			"		sam.instance_hash(rels.computer_id, sti.component_id, (case when sti.is_ibm = 0 then -1 else sti.path_id end)) as instance_hash " +
			"	from " + SCAN_TEMPLATES_INVENTORY_TABLE_NAME + " sti " +
			"	join sam.scan_templates st on st.id = sti.computer_id and st.is_deleted = 0 " +
			"	join sam.shared_disks_table sd on sd.scan_template_id = st.id " +
			"	join adm.paths p on p.id = sti.path_id " +
			"	join sam.all_shared_disks_computers_rels rels on sd.id = rels.shared_disk_id and " +
			"     (p.path = rels.exported_directory OR p.path like rels.exported_directory"+concat()+" '/%' )";
	
	public void dropDiscoveredSoftwareDetailsTable() throws SlmException {
		DBUtility.dropTable(DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME, getConnection(), true);
	}
	
	public void dropScanTemplatesInventoryTable() throws SlmException {
		DBUtility.dropTable(SCAN_TEMPLATES_INVENTORY_TABLE_NAME, getConnection(), true);
	}
	
	/**
	 * Creates and fills the DSD work table from the six fact queries, computing instance hashes.
	 */
	public void createDiscoveredSoftwareDetailsTable() throws SlmException {
		createTemporaryTable(DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME);
	}
	
	/**
	 * Creates and fills the scan templates work table, filtered to scan template ids, with hash 0.
	 */
	public void createScanTemplatesInventoryTable() throws SlmException {
		createTemporaryTable(SCAN_TEMPLATES_INVENTORY_TABLE_NAME);
	}
	
	/**
	 * Runs the six fact queries into a fresh work table and commits. For the scan templates table
	 * it first builds the id list and drops it at the end.
	 */
	private void createTemporaryTable(String tableName) throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		
		ITransactionManager trMgr = TransactionManagerFactory.getTransactionManager();
		try {
			boolean isScanTemplate = tableName.equals(SCAN_TEMPLATES_INVENTORY_TABLE_NAME);
			// Only the DSD table gets the scan_template_id column, defaulting to 0.
			String additionalColumns = isScanTemplate ? "" : ", scan_template_id bigint default 0 ";
			
			if (isScanTemplate) {
				stmt = conn.prepareStatement(SQL_CREATE_TMP_TABLE_WITH_SHARE_DISKS_IDS);
				stmt.execute();
				DBUtility.close(stmt);
				
				stmt = conn.prepareStatement(SQL_POPULATE_TMP_TABLE_WITH_COMPUTER_IDS_FOR_SHARE_DISKS);
				stmt.execute();
				DBUtility.close(stmt);
			}
			// Commits the id-list table before the work table is created.
			trMgr.commit();
			
			stmt = conn.prepareStatement(SQL_CREATE_TMP_TABLE.replaceAll(TABLE_NAME_PLACEHOLDER, tableName)
					.replaceFirst("%QUERY_PLACEHOLDER_1%", additionalColumns));
			stmt.execute();
			DBUtility.close(stmt);
			
			// Locks the new table before the inserts, trying up to three times.
			DBUtility.lockTableTryMultipleTimes(conn, tableName, 3, true);
			
			LT.performanceInfo("ProductInventoryDAO->createTemporaryTable: file facts part");
			runQuery(conn, tableName, isScanTemplate, SQL_SELECT_FOR_INSERT_FILE_FACTS_PART);
			LT.performanceInfo("ProductInventoryDAO->createTemporaryTable: cit facts part");
			runQuery(conn, tableName, isScanTemplate, SQL_SELECT_FOR_INSERT_CIT_FACTS_PART);
			LT.performanceInfo("ProductInventoryDAO->createTemporaryTable: isotag facts part");
			runQuery(conn, tableName, isScanTemplate, SQL_SELECT_FOR_INSERT_ISOTAG_FACTS_PART);
			LT.performanceInfo("ProductInventoryDAO->createTemporaryTable: filter facts part");
			runQuery(conn, tableName, isScanTemplate, SQL_SELECT_FOR_INSERT_FILTER_FACTS_PART);
			LT.performanceInfo("ProductInventoryDAO->createTemporaryTable: registry facts part");
			runQuery(conn, tableName, isScanTemplate, SQL_SELECT_FOR_INSERT_REGISTRY_FACTS_PART);
			LT.performanceInfo("ProductInventoryDAO->createTemporaryTable: slmtag facts part");
			runQuery(conn, tableName, isScanTemplate, SQL_SELECT_FOR_INSERT_SLMTAG_FACTS_PART);
			trMgr.commit();
			
			if (isScanTemplate) {
				DBUtility.dropTable(SCAN_TEMPLATES_IDS_TABLE_NAME, getConnection(), true);
			}
			trMgr.commit();
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "createTemporaryTable for table " + tableName);
			throw SqlUtility.sqlToSlmException(e);
		} catch (TransactionException e) {
			LT.error("Exception during commiting batch of data in createTemporaryTable for table " + tableName, e);
			throw new SlmException(e.getErrorCode(), e.getImplementation().getTextParameters());
		} finally {
			DBUtility.close(stmt);
		}
	}
	
	/**
	 * Builds one insert-select for a fact query and runs it; the statement is closed even on
	 * failure.
	 */
	private void runQuery(Connection conn, String tableName, boolean isScanTemplate, String queryPart) throws SQLException {
		try (Statement stmt = conn.createStatement()) {
			// the first replacement inserts the query part, the second one fills in the part's own computer filter
			String sql = SQL_SELECT_AND_INSERT_INTO_TMP_TABLE.replace("%QUERY_PLACEHOLDER_1%", queryPart)
					.replaceAll(TABLE_NAME_PLACEHOLDER, tableName)
					.replaceAll("%QUERY_PLACEHOLDER_1%", isScanTemplate
							? " and sms.computer_id in (select id from " + SCAN_TEMPLATES_IDS_TABLE_NAME + ") "
							: " and sms.computer_id > 0 ")
					.replaceAll("%QUERY_PLACEHOLDER_2%", isScanTemplate
							? " 0 "
							: " sam.instance_hash(tmp_inv.computer_id, tmp_inv.component_id, (case when tmp_inv.is_ibm = 0 then -1 else tmp_inv.path_id end)) ");
			stmt.execute(sql);
		}
	}
	
	/**
	 * Index 01 with prefix "sci", on the scan template table's computer, component and path.
	 */
	public void createScanTemplatesInventoryTableIndex() throws SlmException {
		createIndex(SQL_CREATE_INDEX_ON_TMP_TABLE_01, "sci", SCAN_TEMPLATES_INVENTORY_TABLE_NAME);
	}
	
	/**
	 * Reduces scan template results to one template per component, or per component and path for
	 * IBM, keeping the lowest template id. It then copies them into the DSD table as the cached
	 * flags allow, committing after each step. Example: component 9 found by templates 3 and 8
	 * keeps template 3's rows.
	 */
	public void populateDSDTableBasedOnScanTemplatesInventory() throws SlmException {
		Connection conn = getConnection();

		PreparedStatement stmt = null;
		
		ITransactionManager trMgr = TransactionManagerFactory.getTransactionManager();
		try {
			LT.performanceInfo("ProductInventoryDAO: before SQL_REMOVE_POTENTIAL_DUPLICATED_SCAN_TEMPLATES_RESULTS_ISV_PART");
			stmt = conn.prepareStatement(SQL_REMOVE_POTENTIAL_DUPLICATED_SCAN_TEMPLATES_RESULTS_ISV_PART);
			stmt.execute();
			DBUtility.close(stmt);
			trMgr.commit();
			
			LT.performanceInfo("ProductInventoryDAO: before SQL_REMOVE_POTENTIAL_DUPLICATED_SCAN_TEMPLATES_RESULTS_IBM_PART");
			stmt = conn.prepareStatement(SQL_REMOVE_POTENTIAL_DUPLICATED_SCAN_TEMPLATES_RESULTS_IBM_PART);
			stmt.execute();
			DBUtility.close(stmt);
			trMgr.commit();
			
			// Flag 1 (group-linked templates) is set in values 1 and 3.
			if (processScanTemplatesCache == 1 ||
				processScanTemplatesCache == 3) {
				LT.performanceInfo("ProductInventoryDAO: before SQL_POPULATE_DSD_BASED_ON_SCAN_TEMPLATES");
				stmt = conn.prepareStatement(SQL_POPULATE_DSD_BASED_ON_SCAN_TEMPLATES);
				stmt.execute();
				DBUtility.close(stmt);
				trMgr.commit();
			}
			
			// Flag 2 (shared-disk templates) is set in values 2 and 3.
			if (processScanTemplatesCache == 2 ||
				processScanTemplatesCache == 3) {
				LT.performanceInfo("ProductInventoryDAO: before SQL_POPULATE_DSD_BASED_ON_SCAN_TEMPLATES_FOR_SHARED_DIDKS");
				stmt = conn.prepareStatement(SQL_POPULATE_DSD_BASED_ON_SCAN_TEMPLATES_FOR_SHARED_DIDKS);
				stmt.execute();
				DBUtility.close(stmt);
				trMgr.commit();
			}
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "populateDSDTableBasedOnScanTemplatesInventory");
			throw SqlUtility.sqlToSlmException(e);
		} catch (TransactionException e) {
			LT.error("populateDSDTableBasedOnScanTemplatesInventory", e);
			throw new SlmException(e.getErrorCode(), e.getImplementation().getTextParameters());
		} finally {
			DBUtility.close(stmt);
		}
	}
	
	/**
	 * Builds indexes 00 to 02 on the DSD table with prefix "dsd", the names that
	 * persistsTmpTableAndRefreshView renames on DB2.
	 */
	public void createDiscoveredSoftwareDetailsTableInitialIndexes() throws SlmException {
		createIndex(SQL_CREATE_INDEX_ON_TMP_TABLE_00, "dsd", DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME);
		createIndex(SQL_CREATE_INDEX_ON_TMP_TABLE_01, "dsd", DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME);
		createIndex(SQL_CREATE_INDEX_ON_TMP_TABLE_02, "dsd", DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME);
	}
	
	
	/**
	 * Fills both tokens of an index template, runs it, commits, then refreshes the table's
	 * statistics.
	 */
	private void createIndex(String indexQuery, String indexPrefix, String tableName) throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		
		ResultSet rs = null;
		ITransactionManager trMgr = TransactionManagerFactory.getTransactionManager();
		try {
			stmt = conn.prepareStatement(indexQuery.replaceAll("%QUERY_PLACEHOLDER_1%", indexPrefix).replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
			stmt.execute();
			
			DBUtility.close(stmt);
			trMgr.commit();
			
			DBUtility.runRunstatsOnTable(conn, tableName);
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "createIndex");
			throw SqlUtility.sqlToSlmException(e);
		} catch (TransactionException e) {
			LT.error("Exception during commiting createIndex", e);
			throw new SlmException(e.getErrorCode(), e.getImplementation().getTextParameters());
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
	}
	
	/**
	 * Applies the path and duplicate cleanups to the scan templates table.
	 */
	public void updateScanTemplatesInventoryTable() throws SlmException {
		updateTemporaryTable(SCAN_TEMPLATES_INVENTORY_TABLE_NAME);
	}
	/**
	 * Applies the path and duplicate cleanups to the DSD table.
	 */
	public void updateDiscoveredSoftwareDetailsTable() throws SlmException {
		updateTemporaryTable(DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME);
	}
	
	/**
	 * Runs the hash-wide duplicate pass and commits. A nonzero count means rows with one hash
	 * survived the earlier passes, and it is logged as a warning.
	 */
	public void ultimateUpdateDiscoveredSoftwareDetailsTable() throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		
		try {
			stmt = conn.prepareStatement(SQL_ULTIMATE_REMOVE_DUPLICATE_FROM_TMP_TABLE);
			int count = stmt.executeUpdate();
			if (count > 0) {
				LT.warning("Some data inconsistency detected during inventory builder - there was more then one current records " +
						"with the same instance_hash present.Total number of problematic records is: " + count + ".");
			}
			DBUtility.close(stmt);
			conn.commit();
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "ultimateUpdateDiscoveredSoftwareDetailsTable");
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}
	
	/**
	 * Runs the path cleanup before deduplication. For a non-IBM component, path 0 and path 7 rows
	 * share one partition, so either could win; marking the path 0 row first leaves the path 7 row
	 * to be kept.
	 */
	private void updateTemporaryTable(String tableName) throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		
		try {
			stmt = conn.prepareStatement(SQL_DELETE_RECOREDS_WITHOUT_PATH_WHEN_THERE_ARE_OTHER_INSTANCES_WITH_PATH.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
			stmt.executeUpdate();
			DBUtility.close(stmt);
			conn.commit();
			
			String sql = SQL_REMOVE_DUPLICATE_FROM_TMP_TABLE.replaceAll(TABLE_NAME_PLACEHOLDER, tableName);
			stmt = conn.prepareStatement(sql);
			stmt.executeUpdate();
			DBUtility.close(stmt);
			conn.commit();
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "udpateDiscoveredSoftwareDetailsTable");
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}
	
	/**
	 * Marks the scan-template-derived duplicates out of the DSD table and commits.
	 */
	public void removePotentialDuplicatesFromDSDTableAfterScanTemplatesPropagation() throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(SQL_REMOVE_POTENTIAL_ISV_DUPLICATES_FROM_SCAN_TEMPLATES);
			stmt.executeUpdate();
			DBUtility.close(stmt);
			conn.commit();
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "udpateDiscoveredSoftwareDetailsTable");
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/**
	 * Counts every DSD row, including rows marked not licenseable.
	 */
	public long getNumberOfProcessedInstances() throws SlmException {
		return getNumberFromQuery("select count(1) from "+DISCOVERED_SOFTWARE_DETAILS_TABLE_NAME);
	}

}
