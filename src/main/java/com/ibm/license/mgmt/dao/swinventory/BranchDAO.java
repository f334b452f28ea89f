/*
 * Keeps the adm.branch table, where each row links a software component to a release, product and
 * metric and carries charged, complex, default, deleted and custom flags. Read methods bind
 * parameters into one prepared statement and turn each row into a BranchVO through updateVO, which
 * reads columns by position. Lookups by a set of ids first load the ids into a SessionTmpTable and
 * put a select from it in place of an IN placeholder. Bulk upkeep runs MERGE and UPDATE statements
 * through the inherited update method, which bring adm.branch in line with rows staged in the
 * TempBranchWithMetricDAO table and with the component catalog. Some statements also update
 * adm.prod_inv rows once a component's branches turn complex.
 */
package com.ibm.license.mgmt.dao.swinventory;

import com.ibm.license.mgmt.beans.BundlingOptionBean;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.DefinitionSource;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.CollectionUtils;
import com.ibm.license.mgmt.util.HashCodeUtil;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to retrieve data from adm.branch table in database,
 * to persist this data, to update and to delete it
 * <br>
 * Also it provides services for update of this table records
 * 
 */
public class BranchDAO extends DAO {
	
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	public static final short CUSTOM_TYPE_CATALOG_BASED         = 0;
	public static final short CUSTOM_TYPE_UI_BASED              = 1;
	public static final short CUSTOM_TYPE_BUNDLING_TAGS_BASED   = 2;
	
	/**
	 * Used as the log source in the LT.error calls below.
	 */
	private static final String CLASS_NAME  = BranchDAO.class.getName();
	
	/**
	 * adm.branch table name.
	 */
	public static final String TABLE_NAME = " adm.branch ";
	
	/// parameters
	private static final String TABLE_NAME_PLACEHOLDER  = "%TABLE_NAME_PLACEHOLDER%";
	/**
	 * These tokens include their own surrounding spaces, so String.replace must be given the exact
	 * padded constant, and the whole padded token is replaced. TABLE_NAME_PLACEHOLDER is used with
	 * replaceAll, which treats it as a regex, but '%' has no special meaning in a regex, so it
	 * still matches literally.
	 */
	private static final String IN_PLACEHOLDER          = " %IN_PLACEHOLDER% ";
	private static final String IN_PLACEHOLDER_RELEASE  = " %IN_RELEASE_PLCH% ";
	private static final String WHERE_PLACEHOLDER       = " %WHERE_PLACEHOLDER% ";
	
	/**
	 * The column order here is the order of SQL_INSERT's ten placeholders and of the setters in
	 * doInsert. Reordering one without the others would write values into the wrong columns.
	 */
	private static final String ALL_NO_ID =
			" component_id,  " +
			"release_id,  " +
			"product_id,  " +
			"metric_id,  " +
			"is_charged,  " +
			"is_complex,  " +
			"is_default,  " +
			"is_deleted,  " +
			"is_custom,  " +
			"last_modified ";
	
	
	/**
	 * With id put first, this gives the eleven-column layout that updateVO reads by position: id
	 * at 1, last_modified at 11. Any query whose rows go through createVOFromResultSet must select
	 * columns in this order.
	 */
	private static final String ALL =
			"   id, " +
			ALL_NO_ID;
	
	/**
	 * Request all records from adm.branch table.
	 */
	private static final String SQL_LOAD_ALL =
		" select " +
		ALL +
		" from " + TABLE_NAME;
	
	/**
	 * Request ids of components present in adm.branch which are not defined by SLM tags.
	 */
	private static final String SQL_GET_CURRENT_COMPONENTS_IN_BRANCH =
		" select distinct b.component_id " +
		" from "  + TABLE_NAME + " b " +
		" join  sam.software_components  comp on b.component_id = comp.id " +
		" where comp.definition_source_remote_id is null or comp.definition_source_remote_id <> " + DefinitionSource.IBM_SLM_TAG;
	
	
	/**
	 * Returns all records of given component with default product metric from adm.branch table.
	 */
	private static final String SQL_FIND_ALL_BY_COMPONENT =
			" select  b.id,  b.component_id,  b.release_id,  b.product_id,  b.metric_id,  b.is_charged, " +
			" b.is_complex,  b.is_default,  b.is_deleted,  b.is_custom,  b.last_modified " +
			" from " + TABLE_NAME + " b " +
			" join sam.products_metrics pm on b.metric_id = pm.metric_id and b.product_id = pm.product_id and pm.is_default = 1 " +
			" where b.component_id = ? ";
	
	/**
	 * Returns one record with given id from adm.branch table.
	 */
	private static final String SQL_FIND_BY_ID =
		" select " +
		ALL +
		" from " + TABLE_NAME +
		" where id = ? ";
	
	/**
	 * Returns several records with given ids 
	 */
	private static final String SQL_FIND_BY_IDS =
			" select " +
			ALL +
			" from " + TABLE_NAME +
			" where id in ( " + IN_PLACEHOLDER + " )";
	
	/**
	 * code_name from sam.metrics becomes the twelfth column, after the eleven ALL columns. The
	 * inner join leaves out any branch whose metric_id has no row in sam.metrics.
	 */
	private static final String SQL_FIND_BY_IDS_WITH_CODENAME =
			" select ab.id, "+ALL_NO_ID+
			", code_name" +
			" from " + TABLE_NAME + " as ab " +
			" join sam.metrics as sm "+
			" on ab.metric_id =  sm.id "+
			" where ab.id in ( " + IN_PLACEHOLDER + " )";
	
	/**
	 * Returns number of adm.branch records with given component id and release id.
	 */
	private static final String SQL_CHECK_EXISTENCE =
		" select count(*) from " + TABLE_NAME +
		" where component_id = ? and release_id = ? and is_deleted = 0";
	
	/**
	 * Returns records with given release for several components
	 */
	private static final String SQL_FIND_BY_RELEASE_FOR_COMPONENTS =
			" select " +
			ALL +
			" from " + TABLE_NAME +
			" where release_id = ? and component_id in ( " + IN_PLACEHOLDER + " )";
	
	/**
	 * Returns distinct ids of components that have signature matches and are not deleted in the
	 * persistent table. Each component is joined to its current SCD row (valid_to equal to the
	 * printed max timestamp), and components whose definition source is IBM_NO_LIC_ISOTAG are
	 * excluded. Each table reference is followed by the fragment from DAO.withUrMSSQL().
	 * WHERE_PLACEHOLDER is replaced either by nothing or by WHERE_PLACEHOLDER_FOR_ONLY_NEW.
	 */
	private static final String SQL_GET_DISCOVERED_COMPONENTS =
			" select distinct comp.id " +
			"\tfrom sam.signature_matches_scd sms " + DAO.withUrMSSQL() +
			"\tinner join sam.signature_roots s " + DAO.withUrMSSQL() +
			" on sms.signature_id = s.root_id " +
			"\tinner join sam.software_components_persistent comp " + DAO.withUrMSSQL() +
			" on comp.guid = s.discoverable_guid " +
			"   inner join sam.software_components_scd comp_scd" +
			" on comp.id = comp_scd.id and comp_scd.valid_to = "+ DBUtility.printMaxTimestamp()+
			" where " +
			"   comp.deleted = 0 and (comp_scd.definition_source_remote_id is null or comp_scd.definition_source_remote_id != "+DefinitionSource.IBM_NO_LIC_ISOTAG+") " +
			WHERE_PLACEHOLDER;
	
	/**
	 * Adds the only bind parameter, which keeps matches whose valid_from is strictly after a
	 * timestamp. The EXCEPT then removes every component that already has any adm.branch row,
	 * deleted or not. So the only-new variant returns components that have fresh matches but no
	 * branches yet.
	 */
	private static final String WHERE_PLACEHOLDER_FOR_ONLY_NEW =
		" and sms.valid_from > ? " +
		" except " + 
		" select distinct component_id " +
		" from " + TABLE_NAME;
	
	/**
	 * Flags as deleted, and clears is_default on, every branch that has no staged row with the
	 * same component, release, metric and is_charged whose release's version belongs to the
	 * branch's product; ver.id is null exactly when no such row exists. Branches of components
	 * defined by IBM_SLM_TAG are left alone. Branches whose component is missing from
	 * sam.software_components have a null definition source, so they are included.
	 */
	private static final String SQL_MERGE_AS_DELETED_FROM_TMP_TABLE =
		" merge into %TABLE_NAME_PLACEHOLDER% branch " +
		" using ( " +
		"   select " +
		"     distinct b.id " +
		"   from %TABLE_NAME_PLACEHOLDER% b " +
		"   left join  sam.software_components  comp on b.component_id = comp.id " +
		"   left join " + TempBranchWithMetricDAO.TABLE_NAME + " t on " +
		"      b.component_id = t.component_id and " +
		"       b.release_id = t.release_id and " +
		"       b.metric_id = t.metric_id and " +
		"       b.is_charged = t.is_charged " +
		"   left join sam.software_title_releases rel on rel.id = t.release_id " +
		"   left join sam.software_title_versions ver on ver.id = rel.software_title_version_id and " +
		"b.product_id = ver.software_title_id " +
		"   where " +
		"     ver.id is null and ( " +
		"       comp.definition_source_remote_id is null or " +
		"       comp.definition_source_remote_id <> " + DefinitionSource.IBM_SLM_TAG +
		"     ) " +
		" ) as temp_branch " +
		" on " +
		"   branch.id = temp_branch.id " +
		" when matched then update set " +
		"   branch.is_deleted = 1, " +
		"   branch.is_default = 0" +
		DAO.semicolonForMSSQL();
	
	
	/**
	 * Deletes logically every still-active branch whose component_id is not among the non-deleted
	 * rows of sam.software_components_persistent.
	 */
	private static final String SQL_MARK_AS_DELETED_FOR_DELETED_COMPONENTS =  
		"update %TABLE_NAME_PLACEHOLDER% set is_deleted = 1 where component_id not in " +
		 		"(select id from sam.software_components_persistent where deleted = 0) and is_deleted = 0 ";
	
	/**
	 * Only is_deleted, is_charged and is_custom can change after insert; component, release,
	 * product and metric stay as inserted. fillStmtFromVO binds the values in this column order,
	 * then id.
	 */
	private static final String SQL_UPDATE =
			"update " + TABLE_NAME + " set is_deleted = ? , is_charged = ?, is_custom = ? where id = ?";
		
	/**
	 * Applies to every row of the component, whether deleted or not.
	 */
	private static final String SQL_SET_COMPLEX_FOR_COMPONENT_ID = "update %TABLE_NAME_PLACEHOLDER% set is_complex = 1 where component_id = ?";
	
	/* SQL query to get Branches per Component, Release, Product, Metric */
    private static final String SQL_FIND_BRANCH_ID =
    		" SELECT " +
    		ALL +
    		" FROM " + TABLE_NAME +
    		" WHERE component_id = ? " +
    		" AND release_id = ? " +
    		" AND product_id = ? " +
    		" AND metric_id = ? ";
    
    /* SQL to get all custom releases per components */
    private static final String SQL_FIND_CUSTOM_RELEASES_FOR_COMPONENT =
    		" SELECT component_id, release_id " +
    		" FROM " + TABLE_NAME +
    		" where is_custom = 1";

    /**
     * Acts on prod_inv rows still marked with bundle_type 0 whose branch is complex and belongs to
     * the component. bundle_type becomes 1 when bundle_id is 0 and 2 otherwise: bundle_id 0 gives
     * 1, bundle_id 42 gives 2. Confidence level and bundle_rules are set to fixed values.
     */
    private static final String SQL_UPDATE_CHANGE_FROM_SIMPLE_TO_COMPLEX_FOR_COMPONENT_ID =
    	"update adm.prod_inv set bundle_type = case when bundle_id = 0 then 1 else 2 end, confidence_level = 1, bundle_rules = '5' " +
    	"where branch_id in " +
    	"(select id from " + BranchDAO.TABLE_NAME + "  where is_complex = 1 and component_id = ? ) and bundle_type = 0 ";
    
    /**
     * Inventory rows of a component with no catalog entry carry branch_id -1 and are not linked to
     * any branch, so they always get bundle_type 1 here.
     */
    private static final String SQL_UPDATE_FROM_SIMPLE_TO_COMPLEX_FOR_CATALOG_LESS_COMPONENT_ID =
    	"update adm.prod_inv set bundle_type = 1, confidence_level = 1, bundle_rules = '5' " +
    		"where branch_id = -1 and bundle_type = 0 and component_id = ? ";
    
    /**
     * Returns the release of each branch of the component that is referenced by at least one
     * prod_inv row. A release appears once per matching inventory row, and the caller collects the
     * results into a set.
     */
    private static final String SQL_FIND_RELEASES_IN_INVENTORY_FOR_COMPONENT =
    	"select br.release_id from " + TABLE_NAME + " br inner join adm.prod_inv pi on br.id = pi.branch_id where br.component_id = ? ";
    
    /**
     * Deals with existing branches whose metric is INTERNAL_OTHER. It looks for staged rows with
     * the same component, release and is_charged whose metric is a different one and is the
     * default metric of the release's product, then moves the existing row to that metric and
     * undeletes it. Flags are combined over the matching staged rows: max for is_complex and
     * is_default, min for is_custom.
     */
    private static final String SQL_MERGE_CHANGE_OTHER_METRICS_TO_NEW_DEFAULT_METRIC_OPTIONS =
			" merge into %TABLE_NAME_PLACEHOLDER% branch " +
			" using ( " +
			"   select " +
			"     current_branch.id, " +
			"     branch.metric_id as metric_id, " +
			"     branch.is_charged as is_charged, " +
			"     max(branch.is_complex) as is_complex, " +
			"     max(branch.is_default) as is_default, " +
			"     min(branch.is_custom) as is_custom " +
			"   from " + TempBranchWithMetricDAO.TABLE_NAME + " branch " +
			"   join sam.software_title_releases rel on rel.id = branch.release_id " +
			"   join sam.software_title_versions ver on ver.id = rel.software_title_version_id " +
			"   join sam.products_metrics pm on ver.software_title_id = pm.product_id and branch.metric_id = pm.metric_id and pm.is_default = 1 " +
			"   join " + TABLE_NAME_PLACEHOLDER + " current_branch on" +
			"   \tbranch.component_id = current_branch.component_id and " +
			"   \tbranch.release_id = current_branch.release_id and " +
			"   \tbranch.is_charged = current_branch.is_charged and " +
			"   \tcurrent_branch.metric_id =  " + MetricType.INTERNAL_OTHER.getId() + " and" +
			"   \tbranch.metric_id <> " + MetricType.INTERNAL_OTHER.getId() +
			"   group by current_branch.id, branch.metric_id, branch.is_charged " +
			" ) as temp_branch " +
			" on " +
			"   branch.id = temp_branch.id " +
			" when matched " +
			" then update set " +
			"     branch.metric_id = temp_branch.metric_id, " +
			"     branch.is_charged = temp_branch.is_charged, " +
			"     branch.is_complex = temp_branch.is_complex, " +
			"     branch.is_default = temp_branch.is_default, " +
			"     branch.is_custom = temp_branch.is_custom, " +
			"     branch.is_deleted = 0 " + semicolonForMSSQL();
	
    /**
     * Groups staged rows by component, release, product (the title of the release's version),
     * metric and is_charged. Flags are combined with max for complex and default and min for
     * custom: staged is_custom values 1 and 0 give 0. A matching branch is rewritten only when it
     * is deleted or one of its flags differs, so unchanged rows are not touched. New combinations
     * are inserted with is_deleted 0. last_modified is not listed, so it gets whatever the
     * column's default is.
     */
    private static final String SQL_MERGE_NEW_DISCOVERED_COMPONENTS =
			" merge into %TABLE_NAME_PLACEHOLDER% branch " +
			" using ( " +
			"   select " +
			"     branch.component_id as component_id, " +
			"     branch.release_id as release_id, " +
			"     ver.software_title_id as product_id, " +
			"     branch.metric_id as metric_id, " +
			"     branch.is_charged as is_charged, " +
			"     max(branch.is_complex) as is_complex, " +
			"     max(branch.is_default) as is_default, " +
			"     min(branch.is_custom) as is_custom " +
			"   from " + TempBranchWithMetricDAO.TABLE_NAME + " branch " +
			"   join sam.software_title_releases rel on rel.id = branch.release_id " +
			"   join sam.software_title_versions ver on ver.id = rel.software_title_version_id " +
			"   group by branch.component_id, branch.release_id, branch.metric_id, branch.is_charged, ver.software_title_id " +
			" ) as temp_branch " +
			" on " +
			"   branch.component_id = temp_branch.component_id and " +
			"   branch.release_id = temp_branch.release_id and " +
			"   branch.product_id = temp_branch.product_id and " +
			"   branch.metric_id = temp_branch.metric_id and " +
			"   branch.is_charged = temp_branch.is_charged " +
			" when matched and (branch.is_deleted = 1 or " +
			"   temp_branch.is_complex <> branch.is_complex or " +
			"   temp_branch.is_custom <> branch.is_custom or " +
			"   temp_branch.is_default <> branch.is_default) " +
			" then update set " +
			"     branch.is_complex = temp_branch.is_complex, " +
			"     branch.is_default = temp_branch.is_default, " +
			"     branch.is_custom = temp_branch.is_custom, " +
			"     branch.is_deleted = 0 " +
			" when not matched then " +
			"   insert(component_id, release_id, product_id, metric_id, is_charged, is_complex, is_default, is_custom, is_deleted) " +
			"   values( " +
			"     temp_branch.component_id, " +
			"     temp_branch.release_id, " +
			"     temp_branch.product_id, " +
			"     temp_branch.metric_id, " +
			"     temp_branch.is_charged, " +
			"     temp_branch.is_complex, " +
			"     temp_branch.is_default, " +
			"     temp_branch.is_custom, " +
			"     0 " +
			"   )" + semicolonForMSSQL();
    
    /**
	 * Request not deleted branches with default product metric for components.
	 */
	private static final String SQL_LOAD_ALL_BRANCHES_FOR_COMPONENTS =
		" select  b.release_id,  b.component_id,  b.is_default  " +
		" from adm.branch b  " +
		" join sam.products_metrics pm on b.product_id = pm.product_id and b.metric_id = pm.metric_id and pm.is_default = 1 " +
		" where   b.is_deleted=0 " +
		"  and b.component_id ";
	
	/**
	 * Request all custom releases for component from adm.branch table.
	 */
	private static final String SQL_LOAD_ALL_CUSTOM_RELEASES_FOR_COMPONENT =
		"with custom_release(id) as (" +
		" select   st.id " +
		" from sam.software_title_releases st " +
		" where st.is_component = 0 and st.is_ibm = 1" +
		" except " +
		" select   b.release_id " +
		" from adm.branch b " +
		" where " +
		"  b.is_deleted = 0 " +
		"  and b.is_charged = 1 " +
		"  and b.component_id = ? " +
		")" +
		"select " +
		" rel.id, " +
		" rel.name, " +
		" rel.release" +
		" from sam.software_title_releases_scd rel" +
		" inner join custom_release c on rel.id = c.id" +
		" and rel.valid_to = " + DBUtility.printMaxTimestamp() +
		" order by 2, 3";
	
	/**
	 * Insert new record into adm.branch table.
	 */
	private static final String SQL_INSERT =
		"insert into " + TABLE_NAME + " (" +
		ALL_NO_ID + " ) " +
		"values (?,?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Counts the component's active rows across all releases, products and metrics.
	 */
	private static final String SQL_COUNT_NOT_DELETED_FOR_COMPONENT = 
			"select count(id) from adm.branch where component_id = ? and is_deleted = 0";
	
	/**
	 * Picks components that have at least one custom row of any status and also at least one
	 * active simple (is_complex = 0) row. Each id appears once.
	 */
	private static final String SQL_FIND_CUSTOM_COMPONENTS_WITH_SIMPLE_BRANCHES =
		"with custom_component ( " +
		"   component_id " +
		") as ( " +
		"   select " +
		"   distinct component_id " +
		"   from %TABLE_NAME_PLACEHOLDER% b where is_custom <> 0" +
		") select distinct b.component_id from %TABLE_NAME_PLACEHOLDER% b " +
		"inner join custom_component c on b.component_id = c.component_id " +
		"where b.is_deleted = 0 and b.is_complex = 0 ";
	
	/**
	 * Lists release, product and metric groups that every given component shares, leaving out the
	 * listed releases. The HAVING compares the number of active default-metric rows in a group
	 * with the bound component count. Example: components {1,2,3} all carrying release R gives 3
	 * rows, which equals the bound 3, so R is returned; if only two of them carry R, R is dropped.
	 * license_type keeps the PVU or RVU_MAPC metric id and maps every other metric to
	 * INTERNAL_OTHER's id.
	 */
	private static final String SQL_FIND_ALL_COMMON_BUNDLINGS_FOR_COMPONENTS =
		" with all_release_ids_list (release_id, product_id, metric_id) as ( " +
		"\tselect " +
		"\t\tb.release_id, " +
		"\t\tb.product_id, " +
		"\t\tb.metric_id " +
		"\tfrom adm.branch b " +
		"   join sam.products_metrics pm on b.product_id = pm.product_id and b.metric_id = pm.metric_id and pm.is_default = 1 " +
		"\twhere b.component_id in (" + IN_PLACEHOLDER +
		") and " +
		"\tb.release_id not in (" + IN_PLACEHOLDER_RELEASE + ") and b.is_deleted = 0 " +
		"\tgroup by b.release_id, b.product_id, b.metric_id " +
		"   having count(release_id) = ? " +
		" ) " +
		" select " +
		"\trel.id, " +
		"\trel.name, " +
		"\trel.release, " +
		"   (case when l.metric_id = " + MetricType.INTERNAL_PVU.getId() +
		" or l.metric_id = " + MetricType.INTERNAL_RVU_MAPC.getId() + " then l.metric_id else " + MetricType.INTERNAL_OTHER.getId() + " end) as license_type " +
		"\tfrom all_release_ids_list l " +
		"\tinner join sam.software_title_releases rel on l.release_id = rel.id " +
		"\torder by rel.name, rel.release ";
	
	/**
	 * The comparison is strict, so rows changed exactly at the given time are not returned.
	 * Deleted custom rows also count.
	 */
	private static final String SQL_FIND_COMPONENTS_WITH_NEW_CUSTOM_BRANCHES =
		"select distinct component_id from adm.branch" + 
		" where is_custom <> 0 and last_modified > ?";
	
	
	/**
	 * Removes deleted rows only for components that still have at least one active row. A
	 * component whose rows are all deleted keeps them.
	 */
	private static final String SQL_REMOVE_DELETED_BRANCHES =
		"delete " +
		 "from adm.branch"+
		 " where is_deleted = 1"+
		 " and component_id in" +
		 " (select distinct component_id from adm.branch where is_deleted = 0)";
	
	/**
	 * Sets is_ibm on branches whose product title has a positive ibm_id or is_ibm = 1. The
	 * trailing is_ibm = 0 filter means a rerun touches only rows not yet flagged. The column is
	 * not part of ALL, so BranchVO does not carry it.
	 */
	private static final String SQL_UPDATE_IBM_IDS =
			"      update adm.branch set is_ibm = 1 where id in ( " +
			"        select b.id " +
			"        from adm.branch b " +
			"        join sam.software_titles stp on stp.id = b.product_id "+
			"        where stp.ibm_id > 0 or stp.is_ibm = 1 " +
			"      ) and is_ibm = 0 ";

	
	/**
	 * The inherited tableName must hold the table name before any method replaces
	 * TABLE_NAME_PLACEHOLDER with it.
	 */
	public BranchDAO() {
        super.tableName = TABLE_NAME;
	}
	
	public String getTableName() {
		return tableName;
	}
	
	/**
	 * Inserts the VOs one statement execution at a time on the caller's connection and writes each
	 * generated id back into its VO with setOid. An element that is not a BranchVO raises the type
	 * exception; rows for earlier elements have already been executed by then.
	 */
	@Override
	protected void doInsert(Connection con, Collection<PersistentVO> pVOs) throws SlmException, SlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(SQL_INSERT, PreparedStatement.RETURN_GENERATED_KEYS);
			for (PersistentVO pVO : pVOs) {
				BranchVO brVO = null;
				if (pVO instanceof BranchVO) {
					brVO = (BranchVO) pVO;
					// The bind order follows ALL_NO_ID. The last setter uses i without
					// incrementing because last_modified is the tenth and final parameter.
					int i = 1;
					DBUtility.setLong(stmt, i++, brVO.getComponentId());
					DBUtility.setLong(stmt, i++, brVO.getReleaseId());
					DBUtility.setLong(stmt, i++, brVO.getProductId());
					DBUtility.setLong(stmt, i++, brVO.getMetricId());
					DBUtility.setBoolean(stmt, i++, brVO.getIsCharged());
					DBUtility.setBoolean(stmt, i++, brVO.isComplex());
					DBUtility.setBoolean(stmt, i++, brVO.isDefault());
					DBUtility.setBoolean(stmt, i++, brVO.isDeleted());
					DBUtility.setShort(stmt, i++, brVO.isCustom());
					DBUtility.setGmtTimestamp(stmt, i, brVO.getLastModified());
					DBUtility.executeUpdate(stmt);
					// Generated keys are read after each single execution, so the key always
					// belongs to the VO just inserted. forceNextResultSet moves rs onto the key
					// row before getLong(1), and rs is closed each time round the loop.
					rs = stmt.getGeneratedKeys();
					DBUtility.forceNextResultSet(rs);
					brVO.setOid(rs.getLong(1));
					DBUtility.close(rs);
				} else {
					throw objectTypeIncorrectSlmException();
				}
			}
		} catch (SQLException e) {
			LT.error("doInsert", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
	}
	
	/**
	 * Returns distinct component ids from adm.branch, including deleted rows. The inner join drops
	 * components missing from sam.software_components, and components defined by IBM_SLM_TAG are
	 * excluded.
	 */
	public Set<Long> getCurrentComponents() throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Set<Long> result = new HashSet<Long>();
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_GET_CURRENT_COMPONENTS_IN_BRANCH);
			rs = stmt.executeQuery();
			while(rs.next()) {
				result.add(DBUtility.getLong(rs, 1));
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
	 * The cast is unchecked, so every element must be a BranchVO. Each update must touch exactly
	 * one row. If the id no longer exists, the count is 0 and CODDB3013E is thrown, which stops
	 * the remaining VOs from being updated.
	 */
	@Override
	protected void doUpdate(Connection con, Collection<PersistentVO> pVOs) throws SlmException {
		PreparedStatement stmt = null;
		for (PersistentVO vo : pVOs) {
			BranchVO branch = (BranchVO) vo;
			try {
				stmt = con.prepareStatement(SQL_UPDATE);
				fillStmtFromVO(stmt, branch);

				if (stmt.executeUpdate() != 1) {
					throw new SlmException("CODDB3013E");
				}
			} catch (SQLException e) {
				throw SqlUtility.sqlToSlmException(e);
			} finally {
				DBUtility.close(stmt);
			}
		}
	}
	
	/**
     * Get all records from DB about branches
     *
     * @return The list of Branches VOs loaded from DB
     *
     * @throws SlmException
     */
    public List<BranchVO> loadAll() throws SlmException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BranchVO> result = new ArrayList<BranchVO>();
        try {
            con = getConnection();
            stmt = con.prepareStatement(SQL_LOAD_ALL);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // SQL_LOAD_ALL has no filter, so deleted branches are included.
                result.add((BranchVO) createVOFromResultSet(rs));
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
     * Returns the component's branches whose metric is the product's default, keyed by release id,
     * with deleted rows included. When several rows share a release, for example the same release
     * with different is_charged values, the row read last replaces earlier ones in the map.
     */
    public Map<Long, BranchVO> loadAllByComponent(Long componentId) throws SlmException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, BranchVO> result = new HashMap<Long, BranchVO>();
        try {
            con = getConnection();
            stmt = con.prepareStatement(SQL_FIND_ALL_BY_COMPONENT);
            DBUtility.setLong(stmt, 1, componentId);
            rs = stmt.executeQuery();
            while (rs.next()) {
            	BranchVO vo = (BranchVO) createVOFromResultSet(rs);
            	result.put(vo.getReleaseId(), vo);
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
	 * Get one record from DB with given id
	 * 
	 * @parameter id of object
	 * 
	 * @return The Branch loaded from DB with given id
	 * 
	 * @throws SlmException
	 */
	public BranchVO findById(long id) throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BranchVO result = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_FIND_BY_ID);
			DBUtility.setLong(stmt, 1, id);
			rs = stmt.executeQuery();
			// Returns null when no row has the id.
			if (rs.next()) {
				result = (BranchVO) createVOFromResultSet(rs);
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
	 * Runs SQL_REMOVE_DELETED_BRANCHES, so it only physically removes deleted rows of components
	 * that still have active ones.
	 */
	public void removeDeletedBranched() throws SlmException {
		update(SQL_REMOVE_DELETED_BRANCHES);
	}
	
	
	/**
	 * Turns the list into a set first, so duplicate ids go into the temp table only once.
	 */
	public List<BranchVO> findByIds(List<Long> ids) throws SlmException {
		return findByIds(CollectionUtils.toSet(ids));
	}
	
	/**
	 * Get several records from DB with given ids
	 * 
	 * @param ids is the set of ids of objects
	 * 
	 * @return The List of Branches loaded from DB with given ids
	 * 
	 * @throws SlmException
	 */
	public List<BranchVO> findByIds(Set<Long> ids) throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BranchVO> result = new ArrayList<BranchVO>();
		con = getConnection();
		// The temp table is created on this connection and closed by try-with-resources after the
		// query, which must run while it exists. The IN placeholder is replaced by a subselect
		// over its id column, so the statement has no bind parameters.
		try (SessionTmpTable tmpTable = new SessionTmpTable(con, ids)){
			StringBuilder sb = new StringBuilder(" select id from ");
			sb.append(tmpTable.getTableName());
			sb.append(" ");
			stmt = con.prepareStatement(SQL_FIND_BY_IDS.replace(IN_PLACEHOLDER, sb.toString()));
			rs = stmt.executeQuery();
			if(rs != null){
				while (rs.next()) {
					result.add((BranchVO) createVOFromResultSet(rs));
				}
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
	 * Get several records from DB with given ids
	 * 
	 * @param ids is the set of ids of objects
	 * 
	 * @return The list of Branches loaded from DB with given ids
	 * 
	 * @throws SlmException
	 */
	public List<ExtendedBranchVO> findByIdsWiThMetricCodeName(Set<Long> ids) throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ExtendedBranchVO> result = new ArrayList<ExtendedBranchVO>();
		con = getConnection();
		try (SessionTmpTable tmpTable = new SessionTmpTable(con, ids)){
			StringBuilder sb = new StringBuilder(" select id from ");
			sb.append(tmpTable.getTableName());
			sb.append(" ");
			// Same temp-table approach as findByIds, but each row carries a twelfth column,
			// code_name, and is mapped with createVOFromResultSetWithCodeName.
			stmt = con.prepareStatement(SQL_FIND_BY_IDS_WITH_CODENAME.replace(IN_PLACEHOLDER, sb.toString()));
			rs = stmt.executeQuery();
			if(rs != null){
				while (rs.next()) {
					result.add((ExtendedBranchVO) createVOFromResultSetWithCodeName(rs));
				}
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
	 * Check whether the record exists in database for given componentId and releaseId
	 * 
	 * @param componentId is identifier of software component
	 * @param releaseId is identifier of product version
	 * 
	 * @return true if there is at least one record exists
	 * 
	 * @throws SlmException
	 */
	public boolean checkExistence(long componentId, long releaseId) throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_CHECK_EXISTENCE);
			DBUtility.setLong(stmt, 1, componentId);
			DBUtility.setLong(stmt, 2, releaseId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Any active row for the component and release counts, whatever its product,
				// metric or charged flag.
				result = DBUtility.getLong(rs, 1) > 0;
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
	 * Get several records from DB with given ids of components and release
	 * 
	 * @param componentIds is the set of ids of objects
	 * 
	 * @return The list of Branches loaded from DB with given ids
	 * 
	 * @throws SlmException
	 */
	public List<BranchVO> findByComponentsAndRelease(Set<Long> componentIds, long releaseId) throws SlmException {
		Connection con = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BranchVO> result = new ArrayList<BranchVO>();
		try (SessionTmpTable tmpTable = new SessionTmpTable(con, componentIds)) {
			// The IN placeholder is replaced by the temp table's own select, so the release id is
			// the only ? and binds at index 1. Deleted branches are returned too.
			stmt = con.prepareStatement(SQL_FIND_BY_RELEASE_FOR_COMPONENTS.replace(IN_PLACEHOLDER, tmpTable.returnSelect()));
			DBUtility.setLong(stmt, 1, releaseId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add((BranchVO) createVOFromResultSet(rs));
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
	 * Get set of componentIds of all components which have custom branches modified after given time
	 * 
	 * @param lastExecTime
	 * @return
	 * @throws SlmException
	 */
	public Set<Long> getComponentsWithNewCustomBranches(Timestamp lastExecTime) throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Set<Long> result = new HashSet<Long>();
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_FIND_COMPONENTS_WITH_NEW_CUSTOM_BRANCHES);
			// The timestamp is bound as GMT, the same way last_modified is read and written
			// elsewhere in this class.
			DBUtility.setGmtTimestamp(stmt, 1, lastExecTime);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(DBUtility.getLong(rs, 1));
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
	 * onlyNew decides both the query text and whether parameter 1 is bound. The two checks must
	 * stay in step, because only the only-new fragment contains the ?. When onlyNew is false,
	 * lastExecTime is ignored and every discovered, non-deleted component is returned.
	 */
	public Set<Long> getDiscoveredComponents(Timestamp lastExecTime, boolean onlyNew) throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Set<Long> result = new HashSet<Long>();
		try {
			con = getConnection();
			String query = null;
			if (onlyNew) {
				query = SQL_GET_DISCOVERED_COMPONENTS.replace(WHERE_PLACEHOLDER, WHERE_PLACEHOLDER_FOR_ONLY_NEW);
			} else {
				query = SQL_GET_DISCOVERED_COMPONENTS.replace(WHERE_PLACEHOLDER, "");	
			}
			stmt = con.prepareStatement(query);
			if (onlyNew) {
				DBUtility.setGmtTimestamp(stmt, 1, lastExecTime);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(DBUtility.getLong(rs, 1));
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
	 * The order matters. Branches still on INTERNAL_OTHER are first moved to the default metric
	 * found in staging. The second MERGE, which matches on metric, can then find those rows
	 * instead of inserting a parallel row with the default metric.
	 */
	public void mergeNewDiscoveredComponents() throws SlmException {
		update(SQL_MERGE_CHANGE_OTHER_METRICS_TO_NEW_DEFAULT_METRIC_OPTIONS.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
		update(SQL_MERGE_NEW_DISCOVERED_COMPONENTS.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
	}
	
	/**
	 * First flags branches with no staged counterpart, then flags branches of components that are
	 * deleted or gone.
	 */
	public void markDeletedBranches() throws SlmException {
		update(SQL_MERGE_AS_DELETED_FROM_TMP_TABLE.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
		update(SQL_MARK_AS_DELETED_FOR_DELETED_COMPONENTS.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
	}
	
	/**
	 * Read values from resultSet and create VO object with fields according them 
	 * 
	 * @param resultSet should contain all fields of adm.branch table
	 * 
	 * @return new VO fields according to resultSet
	 */
	@Override
	protected PersistentVO createVOFromResultSet(ResultSet rs) throws SQLException {
		// The select must supply the eleven ALL columns in order, because updateVO reads them by
		// index.
		BranchVO vo = new BranchVO();
		updateVO(vo, rs);
		return vo;
	}	
	protected PersistentVO createVOFromResultSetWithCodeName(ResultSet rs) throws SQLException {
		ExtendedBranchVO vo = new ExtendedBranchVO();
		updateVO(vo, rs);
		// code_name is column 12, directly after the eleven columns read by updateVO. The field is
		// assigned directly rather than through the setter.
		vo.codeName = DBUtility.getOptString(rs, 12);
		
		return vo;
	}
	
	/**
	 * Reads columns 1 to 11 in ALL order. metric_id and is_custom are read as short to match the
	 * field types, and last_modified is read as a GMT timestamp. Shared by both row-mapping
	 * methods, so changing the order affects both.
	 */
	protected void updateVO(BranchVO vo, ResultSet rs) throws SQLException {
		int i = 1;
		vo.oid              = DBUtility.getLong(rs, i++);
		vo.componentId      = DBUtility.getLong(rs, i++);
		vo.releaseId        = DBUtility.getLong(rs, i++);
		vo.productId        = DBUtility.getLong(rs, i++);
		vo.metricId         = DBUtility.getShort(rs, i++);
		vo.isCharged        = DBUtility.getBoolean(rs, i++);
		vo.isComplex        = DBUtility.getBoolean(rs, i++);
		vo.isDefault        = DBUtility.getBoolean(rs, i++);
		vo.isDeleted        = DBUtility.getBoolean(rs, i++);
		vo.isCustom         = DBUtility.getShort(rs, i++);
		vo.lastModified     = DBUtility.getGmtTimestamp(rs, i++);
	}
	
	/**
	 * Fill stmt with values from vo
	 * 
	 * @param stmt is the statement to fill
	 * @param vo is branch VO
	 * 
	 * @throws SQLException
	 */
	private void fillStmtFromVO(PreparedStatement stmt, BranchVO vo) throws SQLException {
		// Binds values in SQL_UPDATE's order: is_deleted, is_charged, is_custom, then the id used
		// in the WHERE clause.
		int i = 1;
		DBUtility.setBoolean(stmt, i++, vo.isDeleted());
		DBUtility.setBoolean(stmt, i++, vo.getIsCharged());
		DBUtility.setShort(stmt, i++, vo.isCustom());
		DBUtility.setLong(stmt, i++, vo.getOid());
	}
	
	/**
	 * Class representing adm.branch SCV object, all fields according to table structure
	 * 
	 */
	public static class BranchVO extends PersistentVO {

		private long componentId;
		private long releaseId;
		private long productId;
		/**
		 * A short, matching the getShort read in updateVO and the setShort of the metric ids bound
		 * elsewhere.
		 */
		private short metricId;
		private boolean isCharged;
		private boolean isDeleted;
		private boolean  isComplex;
		private boolean  isDefault;
		/**
		 * Held as a short, not a boolean. The SQL here tests it with "<> 0" in some queries and "=
		 * 1" in others, so values other than 0 and 1 are treated differently by those two kinds of
		 * query.
		 */
		private short  isCustom;

		public BranchVO() {
		}

		/**
		 * Takes arguments in an order different from the columns: oid, release, product, then
		 * component. oid and lastModified are inherited fields of PersistentVO.
		 */
		public BranchVO(long oid, long releaseId, long productId, long componentId, short metricId,
		        boolean isCharged, boolean isDeleted, boolean isComplex, boolean isDefault, short isCustom,
		        Timestamp   lastModified) {
			super();
			this.oid = oid;
			this.releaseId = releaseId;
			this.productId = productId;
			this.componentId = componentId;
			this.metricId = metricId;
			this.isCharged = isCharged;
			this.isDeleted = isDeleted;
			this.isComplex = isComplex;
			this.isDefault = isDefault;
			this.isCustom = isCustom;
			this.lastModified = lastModified;
		}

		public long getReleaseId() {
			return releaseId;
		}

		public void setReleaseId(long releaseId) {
			this.releaseId = releaseId;
		}

		public long getProductId() {
			return productId;
		}

		public void setProductId(long productId) {
			this.productId = productId;
		}

		public long getComponentId() {
			return componentId;
		}

		public void setComponentId(long componentId) {
			this.componentId = componentId;
		}

		public short getMetricId() {
			return metricId;
		}

		public void setMetricId(short metricId) {
			this.metricId = metricId;
		}

		public boolean getIsCharged() {
			return this.isCharged;
		}

		public void setIsCharged(boolean isCharged) {
			this.isCharged = isCharged;
		}

		public boolean isDeleted() {
			return isDeleted;
		}

		public void setDeleted(boolean isDeleted) {
			this.isDeleted = isDeleted;
		}

		public boolean isDefault() {
			return isDefault;
		}

		public void setDefault(boolean isDefault) {
			this.isDefault = isDefault;
		}
		
		public boolean isComplex() {
			return isComplex;
		}
	
		public void setComplex(boolean isComplex) {
			this.isComplex = isComplex;
		}
		
		public short isCustom() {
			return isCustom;
		}
		
		public void setCustom(short isCustom) {
			this.isCustom = isCustom;
		}
		
		/**
		 * Leaves out oid and lastModified, so two rows that differ only in those fields print the
		 * same.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(getClass().getSimpleName());
			builder.append("[componentId=");
			builder.append(componentId);
			builder.append(", releaseId=");
			builder.append(releaseId);
			builder.append(", productId=");
			builder.append(productId);
			builder.append(", metric=");
			builder.append(metricId);
			builder.append(", isCharged=");
			builder.append(isCharged);
			builder.append(", isDeleted=");
			builder.append(isDeleted);
			builder.append(", isComplex=");
			builder.append(isComplex);
			builder.append(", isDefault=");
			builder.append(isDefault);
			builder.append(", isCustom=");
			builder.append(isCustom);
			builder.append("]");
			return builder.toString();
		}
	}
	
	
	/**
	 * Adds the metric's code name to a branch row. It is filled only by
	 * createVOFromResultSetWithCodeName.
	 */
	public static class ExtendedBranchVO extends BranchVO{
		private String codeName;
		
		public String getCodeName(){
			return codeName;
		}
		public void setCodeName(String name){
			codeName =name;
		}
	}
	
	
	/**
	 * SQL_LOAD_ALL_BRANCHES_FOR_COMPONENTS ends at "b.component_id", so an IN clause over the temp
	 * table is appended. Only active, default-metric rows are read. For each component, one entry
	 * per release is kept: a kept non-default entry is replaced by any later row, but a kept
	 * default entry is never replaced. Rows (R5, false) then (R5, true) leave true; (R5, true)
	 * then (R5, false) also leave true. Components without rows are absent from the result.
	 */
	public Map<Long, Set<ShortenedBranchVO>> loadAllBranchesForComponents(Set<Long> componentIds) throws SlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Set<ShortenedBranchVO>> componentBranchMap = new HashMap<Long, Set<ShortenedBranchVO>>();
		try (SessionTmpTable tmpTable = new SessionTmpTable(getConnection(), componentIds)) {
			StringBuilder sql = new StringBuilder(SQL_LOAD_ALL_BRANCHES_FOR_COMPONENTS)
				.append(" IN ( ").append(tmpTable.returnSelect()).append(" ) ");
			stmt = getConnection().prepareStatement(sql.toString());
			rs = stmt.executeQuery();
			Map<Long, Map<Long, ShortenedBranchVO>> branchMap = new HashMap<Long, Map<Long, ShortenedBranchVO>>();
			while (rs.next()) {
				int index = 1;
				Long releaseId = DBUtility.getLong(rs, index++);
				Long componentId = DBUtility.getLong(rs, index++);
				boolean isDefault = DBUtility.getBoolean(rs, index++);
				ShortenedBranchVO sbvo = new ShortenedBranchVO(releaseId, componentId, isDefault);
				Map<Long, ShortenedBranchVO> map = branchMap.get(componentId);
				if (map == null) {
					map = new HashMap<Long, ShortenedBranchVO>();
					branchMap.put(componentId,  map);
				}
				ShortenedBranchVO branchFromMap = map.get(releaseId);
				if (branchFromMap != null) {
					if (!branchFromMap.isDefault) {
						map.put(releaseId, sbvo);
					}
				} else {
					map.put(releaseId, sbvo);
				}
			}
			// Turns the per-release maps into per-component sets. Because each release was already
			// reduced to one entry, each set holds at most one entry per release.
			for (Long componentId : branchMap.keySet()) {
				Map<Long, ShortenedBranchVO> map = branchMap.get(componentId);
				if (map != null) {
					Set<ShortenedBranchVO> set = componentBranchMap.get(componentId);
					if (set == null) {
						set = new HashSet<ShortenedBranchVO>();
						componentBranchMap.put(componentId, set);
					}
					set.addAll(map.values());
				}
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return componentBranchMap;
	}
	
	/**
	 * Get one record from DB with given component, release, product and metric, including deleted ones
	 * 
	 * @return The Branch loaded from DB
	 * 
	 * @throws SlmException
	 */
	public BranchVO findIncludingDeleted(long componentId, long releaseId, long productId, long metric_id) throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BranchVO result = null;
		try {
			con = getConnection();
			
			stmt = con.prepareStatement(SQL_FIND_BRANCH_ID);
			DBUtility.setLong(stmt, 1, componentId);
			DBUtility.setLong(stmt, 2, releaseId);
			DBUtility.setLong(stmt, 3, productId);
			DBUtility.setLong(stmt, 4, metric_id);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = (BranchVO) createVOFromResultSet(rs);
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}
	
	/**
	 * 
	 * @return comoponentId - releaseId map for custom releases
	 * @throws SlmException
	 */
	public Map<Long, Set<Long>> findAllCustomReleasesPerComponent() throws SlmException {
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Set<Long>> result = new HashMap<Long, Set<Long>>();
		
		try {
			stmt = getConnection().prepareStatement(SQL_FIND_CUSTOM_RELEASES_FOR_COMPONENT);
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				
				Long componentId = DBUtility.getLong(rs, 1);
				Long releaseId = DBUtility.getLong(rs, 2);
				
				Set<Long> set = result.get(componentId);
				
				if (set == null) {
					set = new HashSet<Long>();
					result.put(componentId, set);
				}
				
				set.add(releaseId);
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "findAllCustomReleasesPerComponent", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		
		return result;
	}

	/**
	 * Returns an empty list without touching the database when either set is empty. Otherwise it
	 * uses two nested temp tables, one for components and one for releases to exclude. The
	 * component count is bound as the required group size. Every bean gets confidence level 1 for
	 * both bounds and the caller's shared flag. The inventory id is set only when it is given.
	 */
	public List<BundlingOptionBean> findAllCommonBundlingsForComponents(Set<Long> componentIds, 
			Set<Long> releaseIds, boolean shared, Long prodInvId) throws SlmException {
		final Connection con = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BundlingOptionBean> result = new LinkedList<BundlingOptionBean>();
		if (componentIds.size() > 0  && releaseIds.size() > 0) {
		try (SessionTmpTable tmpTable = new SessionTmpTable(con, componentIds)) {
			try (SessionTmpTable tmpReleases = new SessionTmpTable(con, releaseIds)) {
				stmt = con.prepareStatement(SQL_FIND_ALL_COMMON_BUNDLINGS_FOR_COMPONENTS
						.replace(IN_PLACEHOLDER, tmpTable.returnSelect())
						.replace(IN_PLACEHOLDER_RELEASE, tmpReleases.returnSelect()));
				// This is the HAVING count: with three components, only groups that have three
				// rows qualify.
				DBUtility.setLong(stmt, 1, componentIds.size());
				rs = stmt.executeQuery();
				while (rs.next()) {
					BundlingOptionBean b = new BundlingOptionBean();
					int i = 1;
					b.setReleaseId(DBUtility.getLong(rs, i++));
					b.setReleaseName(DBUtility.getString(rs, i++));
					b.setReleaseVersion(DBUtility.getString(rs, i++));
					// license_type is a numeric metric id in the SQL and is read here as a string.
					b.setLicenseType(DBUtility.getString(rs, i++));
					b.setMinConfidenceLevel((short) 1);
					b.setMaxConfidenceLevel((short) 1);
					b.setShared(shared);
					if (prodInvId != null) {
						b.setProductInventoryId(prodInvId);
					}
					result.add(b);
				}
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		}
		return result;
	}
	
	/**
	 * Releases of the component's branches that are referenced from adm.prod_inv, with duplicates
	 * collapsed by the set. Deleted branches are not filtered out.
	 */
	public Set<Long> findReleasesDiscoveredInInventoryForComponent(long componentId) throws SlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Set<Long> result = new HashSet<Long>();
		try {
			stmt = getConnection().prepareStatement(SQL_FIND_RELEASES_IN_INVENTORY_FOR_COMPONENT);
			DBUtility.setLong(stmt, 1, componentId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(DBUtility.getLong(rs, 1));
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "findReleasesDiscoveredInInventoryForComponent", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		return result;
	}
	
	public int countNotDeleted(long componentId) throws SlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			stmt = getConnection().prepareStatement(SQL_COUNT_NOT_DELETED_FOR_COMPONENT);
			DBUtility.setLong(stmt, 1, componentId);
			rs = stmt.executeQuery();
			// count(id) returns one row even when nothing matches, giving 0; the initial 0 is kept
			// if no row comes back.
			if (rs.next()) {
				count = DBUtility.getInteger(rs, 1);
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "getCountNotDeleted", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return count;
		
	}
	

	public Set<Long> findSimpleComponentIdsForCustomBranches() throws SlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Set<Long> result = new HashSet<Long>();
		try {
			// The placeholder appears twice in the query, and replaceAll substitutes both
			// occurrences.
			stmt = getConnection().prepareStatement(SQL_FIND_CUSTOM_COMPONENTS_WITH_SIMPLE_BRANCHES.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(DBUtility.getLong(rs, 1));
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "getCountNotDeleted", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
		
	}
	
	/**
	 * Lists releases with is_component = 0 and is_ibm = 1, minus the releases this component
	 * already has as active, charged branches. Each is shown through its current SCD row (valid_to
	 * at the max timestamp) and sorted by name and then release string.
	 */
	public List<CustomReleaseInfo> fetchAllPossibleIBMCustomReleases(long componentId) throws SlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CustomReleaseInfo> result = new LinkedList<CustomReleaseInfo>();
		try {
			stmt = getConnection().prepareStatement(SQL_LOAD_ALL_CUSTOM_RELEASES_FOR_COMPONENT);
			DBUtility.setLong(stmt, 1, componentId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(new CustomReleaseInfo(
						DBUtility.getLong(rs, 1), 
						DBUtility.getString(rs, 2),
						DBUtility.getString(rs, 3)
				));
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "fetchAllPossibleCustomReleases", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}
	
	/**
	 * Immutable holder for one release offered as a custom choice: id, name and version text, as
	 * read from the SCD row.
	 */
	public static class CustomReleaseInfo {
		private final long id;
		private final String name;
		private final String version;
		
		public CustomReleaseInfo(long id, String name, String version) {
			this.id = id;
			this.name = name;
			this.version = version;
		}

		public long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getVersion() {
			return version;
		}
		
		
	}
	
	/**
	 * Flags every row of the component, deleted ones included. updateProdInvsFromSimpleToComplex
	 * only reaches branches already flagged complex, so this call must come first for the
	 * inventory update to see newly complex branches.
	 */
	public void markBranchesComplex(long componentId) throws SlmException {
		update(SQL_SET_COMPLEX_FOR_COMPONENT_ID.replaceAll(TABLE_NAME_PLACEHOLDER, tableName), componentId);
	}
	
	/**
	 * Can be run repeatedly; each run only flags rows whose product qualifies and whose is_ibm is
	 * still 0.
	 */
	public void populateIBMIDs() throws SlmException {
		update(SQL_UPDATE_IBM_IDS);
	}
	
	/**
	 * Converts only inventory rows still marked bundle_type 0 whose branches are complex; rows
	 * already bundled are left as they are.
	 */
	public void updateProdInvsFromSimpleToComplex(long componentId) throws SlmException {
		update(SQL_UPDATE_CHANGE_FROM_SIMPLE_TO_COMPLEX_FOR_COMPONENT_ID, componentId);
	}
	
	/**
	 * For inventory of a component with no catalog entry, identified by branch_id -1; no branch
	 * row is needed.
	 */
	public void updateProdInvsFromSimpleToComplexCatalogLess(long componentId) throws SlmException {
		update(SQL_UPDATE_FROM_SIMPLE_TO_COMPLEX_FOR_CATALOG_LESS_COMPONENT_ID, componentId);
	}
	
	/**
	 * A reduced branch used for per-component grouping. equals and hashCode use all three fields,
	 * so the same release with different isDefault values would be two set members.
	 * loadAllBranchesForComponents keeps one entry per release before adding them to a set.
	 */
	public static class ShortenedBranchVO extends PersistentVO {
		
		private final long releaseId;
		private final long componentId;
		private final boolean isDefault;
		
		public ShortenedBranchVO(long releaseId, long componentId, boolean isDefault) {
			super();
			this.releaseId = releaseId;
			this.componentId = componentId;
			this.isDefault = isDefault;
		}
		
		@Override
		public boolean equals(Object object) {
			if ( this == object ) return true;
		    if ( !(object instanceof ShortenedBranchVO) ) return false;
		    ShortenedBranchVO sbvo = (ShortenedBranchVO)object;
		    return (this.releaseId == sbvo.releaseId) &&
		    		(this.componentId == sbvo.componentId) &&
		    		(this.isDefault == sbvo.isDefault);
		}

		@Override
		public int hashCode() {
			// Starts from 23 and mixes in the fields in the same order that equals compares them,
			// so equal objects get equal hashes.
			int seed = 23;
			seed = HashCodeUtil.hash(seed, this.releaseId);
		    seed = HashCodeUtil.hash(seed, this.componentId);
		    seed = HashCodeUtil.hash(seed, this.isDefault);
		    return seed;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("ShortenedBranchVO ");
			sb.append("releaseId=").append(this.releaseId).append(", componentId=").append(this.componentId).append(", isDefault=").append(this.isDefault);
			return sb.toString();
		}

		public long getReleaseId() {
			return releaseId;
		}

		public long getComponentId() {
			return componentId;
		}

		public boolean isDefault() {
			return isDefault;
		}
		
		
	}
}
