/*
 * Stores expanded-usage facts and reconciles their links to inventory instances through the
 * temporary pair table sam.slm_rels_temp. prepareTable builds that table;
 * insertSimpleRecordsMatchedByRootGuid, insertRecordsMatchedWithProducts and
 * insertInstanceRelsToTemp fill it with (fact_id, instance_hash) candidates, and
 * getRecordsMatchedByRootGuid supplies ambiguous candidates for Java-side selection.
 * deleteInstanceRels and insertInstanceRels then make the relation table agree with the temp
 * table, but only for facts present in it. updateStatus recomputes the status of every non-OK fact
 * from mappings and the relation table. The path and paths-dictionary updates fill adm.paths for
 * product-matched facts, and dropTable removes the temp table.
 */
package com.ibm.license.mgmt.dao.slmtag;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.DefinitionSource;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExpandedUsageFactDAO extends DAO {

	
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	private static final String CLASSNAME= ExpandedUsageFactDAO.class.getName();
	
	public static final String TABLE_NAME = "sam.expanded_usage_facts";
	public static final String REL_TABLE_NAME = "sam.expanded_usage_inventory_rels";
	
	/**
	 * Scratch table of candidate (fact_id, instance_hash) pairs for one matching pass; it is
	 * dropped and re-created by prepareTable, so its contents never outlive a pass.
	 */
	public static final String TEMP_TABLE_NAME = "sam.slm_rels_temp";
	public static final String TEMP_INDEX_NAME = "slm_rels_temp_idx1";
	
	/**
	 * Marker replaced through String.replaceAll inside SQL_COMPUTERS_JOIN; '%' has no regex
	 * meaning, so it matches literally.
	 */
	private static final String TABLE_NAME_PLACEHOLDER = "%TABLE_NAME%";
	
	/**
	 * Marker inside the root-guid queries; it is replaced either by an empty string or by
	 * SQL_COMPUTERS_JOIN before the statement is run.
	 */
	private static final String COMPUTERS_JOIN_PLACEHOLDER = "%COMPUTERS_JOIN%";
	
	/**
	 * Column order here is the contract shared by SQL_INSERT's 13 placeholders and the 13 setters
	 * in fillStatementFromVO; reorder one and the others must follow.
	 */
	private static final String ALL = " computer_id,  type_id,  link_id,  name_id,  first_seen,  last_seen,  created_at,  last_medium_values_sum,  last_medium_times_sum,  persistent_id,  tags_path,  status,  path_id ";
	private static final String ALL_WITH_ID = " id, "+ALL;
	
	private static final String SQL_INSERT =
		 " INSERT INTO "+TABLE_NAME+" ( "+
		ALL+
		" ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
	
	/**
	 * COUNT(*) without GROUP BY always yields exactly one row, so the caller's no-row branch is
	 * only a guard.
	 */
	private static final String SQL_GET_TAGS_TO_PROCESS =
		" SELECT COUNT(*) FROM "+TABLE_NAME+" WHERE status <> "+ ExpandedUsageMatchStatus.OK.getNum();
	
	/**
	 * Both columns are non-null; the third argument is passed unchanged to the base class's
	 * createTable together with the table name and column list.
	 */
	private static final String SQL_CREATE_TMP_TABLE = createTable(TEMP_TABLE_NAME,
		" (   fact_id			bigint 			not null,"+ 
		"   instance_hash	bigint		not null"+
		"  ) ",
		" not logged initially");
	
	/**
	 * The composite index serves the probes by fact_id alone and by (fact_id, instance_hash) in
	 * the delete, insert and left-join lookups against the temp table.
	 */
	private static final String SQL_CREATE_TMP_INDEX=" CREATE INDEX "+indexNamePrefix("sam")+TEMP_INDEX_NAME+" ON "+TEMP_TABLE_NAME+" (fact_id, instance_hash) ";
	
	private static final String SQL_INSERT_TO_TEMP = 
		" INSERT INTO "+TEMP_TABLE_NAME+" ("+
		"    fact_id,"+
		"    instance_hash"+
		"  ) VALUES (?, ?) "; 
	
	/**
	 * Only facts that appear in the temp table are touched, and for those any stored pair missing
	 * from the temp table is removed. Example: rel (5,A),(5,B),(7,C) with temp (5,A),(5,D) deletes
	 * only (5,B); fact 7 keeps (7,C) because it has no temp rows.
	 */
	private static final String SQL_DELETE_FROM_REL =
		" DELETE FROM "+REL_TABLE_NAME+" WHERE " +
		"    EXISTS ( SELECT 1 FROM "+TEMP_TABLE_NAME+" tmp WHERE tmp.fact_id = "+REL_TABLE_NAME+".fact_id ) AND"+
		"    NOT EXISTS (SELECT 1 FROM "+TEMP_TABLE_NAME+" tmp WHERE tmp.fact_id = "+REL_TABLE_NAME+".fact_id AND tmp.instance_hash = "+REL_TABLE_NAME+".instance_hash) "+ 
		"";

	/**
	 * Adds temp pairs not yet stored; DISTINCT collapses duplicate temp rows. Continuing the
	 * example, only (5,D) is inserted, leaving rel as (5,A),(5,D),(7,C).
	 */
	private static final String SQL_INSERT_TO_REL =
		" INSERT INTO "+REL_TABLE_NAME+" "+
		"SELECT DISTINCT tmp.fact_id, tmp.instance_hash " +
		" FROM "+TEMP_TABLE_NAME+" tmp " +
		" LEFT JOIN "+REL_TABLE_NAME+" rel ON rel.fact_id = tmp.fact_id AND rel.instance_hash = tmp.instance_hash " +
		" WHERE rel.fact_id IS NULL " +
		"";
	
	/**
	 * Column order must match the index sequence read by createVOFromResultSet, id first.
	 */
	private static final String SQL_LOAD_ALL =
		" SELECT "+
		" id, "+
		" computer_id, "+
		" type_id, "+
		" link_id, "+
		" name_id, "+
		" first_seen, "+
		" last_seen, "+
		" created_at, "+
		" last_medium_values_sum, "+
		" last_medium_times_sum, "+
		" persistent_id, "+
		" tags_path, "+
		" status, "+ 
		" path_id "+
		" FROM "+TABLE_NAME;

	private static final String SQL_LOAD_ALL_RELS =
		" SELECT "+
		"   fact_id, "+ 
		"   instance_hash "+
		" FROM "+REL_TABLE_NAME;
	
	/**
	 * Inserts one branch per component and release pair reached from a non-OK product-matched fact
	 * through sam.guid_temp, which must already exist and be filled for the base guid and general
	 * metric. The LEFT JOIN on adm.branch with b.id IS NULL skips pairs that already have a
	 * branch, so rerunning inserts no duplicates. is_ibm is 1 when the title has ibm_id above zero
	 * or is_ibm set.
	 */
	public static final String SQL_CREATE_BRANCHES_FOR_PHANTOM_COMPONENTS =
		"   INSERT INTO  adm.branch  (" +
		"    component_id,    release_id,    product_id,    metric_id,    is_charged,    is_complex,    is_default,    is_deleted,    is_custom,    is_ibm" +
		"  ) " +
		
		"  SELECT DISTINCT " +
		"    comp.id," +
		"    str.id," +
		"    st.id," +
		"    m.general_metric_id," +
		"    1," +
		"    0," +
		"    1," +
		"    0," +
		"    0," +
		"    case when st.ibm_id > 0 or st.is_ibm = 1 then 1 else 0 end as is_ibm " +
		" FROM "+ ExpandedUsageFactDAO.TABLE_NAME+" euf " +
		" JOIN sam.expanded_usage_types eut ON euf.type_id = eut.id AND eut.metric_id <> -1 "+
		" JOIN sam.persistent_id_mappings pim ON " +
		"    euf.persistent_id = pim.persistent_id AND " +
		"    pim.type = " + ExpandedUsageMatchType.PRODUCT.getNum() +
		" JOIN sam.software_titles st ON pim.title_id = st.id " +
		" JOIN adm.all_metrics m ON m.id = eut.metric_id " +
		" JOIN sam.guid_temp tmp ON " +
		"    tmp.base_guid = st.guid AND " +
		"    tmp.metric_id = m.general_metric_id " +
		" JOIN sam.software_components comp ON tmp.component_guid = comp.guid " +
		" JOIN sam.software_title_versions_scd stv ON " +
		                            "st.id = stv.software_title_id AND stv.valid_to = '9999-12-31 23:59:59.997' " +
		" JOIN sam.software_title_releases_scd str ON " +
		                            "stv.id = str.software_title_version_id AND str.valid_to = '9999-12-31 23:59:59.997" +
		                            "' AND str.release = '*' " +
		" LEFT JOIN adm.branch b ON b.component_id = comp.id AND b.release_id = str.id " +
		" WHERE " +
		"   euf.status <> " + ExpandedUsageMatchStatus.OK.getNum() +
		"   AND b.id IS NULL" +
		"  ";
	
	/**
	 * Returns each computer once, in ascending order, when it has a component-matched fact that is
	 * either not OK or whose inventory row started after the bound timestamp. The single
	 * placeholder is that timestamp.
	 */
	private static final String SQL_GET_COMPUTERS = 
		" SELECT DISTINCT euf.computer_id " +
		" FROM "+TABLE_NAME+" euf " +
		" JOIN sam.persistent_id_mappings pim ON " +
		"    euf.persistent_id = pim.persistent_id AND " +
		"    pim.type = " + ExpandedUsageMatchType.COMPONENT.getNum() +
		" JOIN sam.software_titles_persistent t ON pim.title_id = t.id AND t.deleted = 0 " +
		" JOIN sam.software_components_persistent comp ON t.guid = comp.root_guid AND comp.deleted = 0 " +
		" JOIN adm.prod_inv pi ON " +
		"    pi.computer_id = euf.computer_id AND " +
		"    pi.component_id = comp.id " +
		" WHERE " +
		"    euf.status <> " + ExpandedUsageMatchStatus.OK.getNum() + " OR " +
		"    pi.start_time > ? " +
		" ORDER BY euf.computer_id ";
	
	/**
	 * all_instances pairs each component-matched fact with every inventory instance of components
	 * sharing its title's root guid on the same computer. new_and_undefined keeps all pairs of
	 * non-OK facts plus pairs of OK facts that have no stored relation and whose instance started
	 * after the bound timestamp; UNION removes duplicates between the two parts.
	 */
	private static final String SQL_WITH_SIMPLE_RECORDS_MATCHED_BY_ROOT_GUID =
		" WITH all_instances(fact_id, instance_hash, status, start_time) AS ( " +
		"   SELECT " +
		"     euf.id, " +
		"     pi.instance_hash, "+ 
		"     euf.status, "+ 
		"     pi.start_time " +
		"   FROM "+TABLE_NAME+" euf "+COMPUTERS_JOIN_PLACEHOLDER+"" +
		"   JOIN sam.persistent_id_mappings pim ON " +
		"     euf.persistent_id = pim.persistent_id AND " +
		"     pim.type = " + ExpandedUsageMatchType.COMPONENT.getNum() +
		"   JOIN sam.software_titles_persistent t ON pim.title_id = t.id AND t.deleted = 0 " +
		"   JOIN sam.software_components_persistent comp ON t.guid = comp.root_guid AND comp.deleted = 0 "+
		"   JOIN adm.prod_inv pi ON " +
		"     pi.computer_id = euf.computer_id AND " +
		"     pi.component_id = comp.id " +
		" ), " +
		" new_and_undefined(fact_id, instance_hash) AS ( " +
		"   SELECT fact_id, instance_hash " +
		"   FROM all_instances a " +
		"   WHERE a.status <> " + ExpandedUsageMatchStatus.OK.getNum()+ " " +
		"   UNION " +
		"   SELECT a.fact_id, a.instance_hash " +
		"   FROM all_instances a " +
		"   LEFT JOIN "+REL_TABLE_NAME+" rel ON rel.fact_id = a.fact_id " +
		"   WHERE a.start_time > ? AND rel.fact_id IS NULL AND a.status = " + ExpandedUsageMatchStatus.OK.getNum() +" "+
		" ) " +
		"";
	
	/**
	 * Keeps only facts with exactly one candidate instance, so MIN simply returns that one hash.
	 * Example: fact 5 with {A} gives (5,A); fact 6 with {A,B} is left out and must be resolved
	 * through getRecordsMatchedByRootGuid.
	 */
	private static final String SQL_SELECT_SIMPLE_RECORDS_MATCHED_BY_ROOT_GUID = 
		" SELECT fact_id, MIN(instance_hash) " +
		" FROM new_and_undefined " +
		" GROUP BY fact_id " +
		" HAVING COUNT(*) = 1 " +
		"";
	
	/**
	 * SQL Server places the WITH clause before INSERT, while the DB2 variant below puts INSERT
	 * first; insertSimpleRecordsMatchedByRootGuid picks one with isDB2.
	 */
	private static final String SQL_MATCH_SIMPLE_RECORDS_BY_ROOT_GUID_MSSQL = 
		SQL_WITH_SIMPLE_RECORDS_MATCHED_BY_ROOT_GUID +
		" INSERT INTO "+TEMP_TABLE_NAME+"(fact_id, instance_hash) "+
		SQL_SELECT_SIMPLE_RECORDS_MATCHED_BY_ROOT_GUID;

	private static final String SQL_MATCH_SIMPLE_RECORDS_BY_ROOT_GUID_DB2 = 
		" INSERT INTO "+TEMP_TABLE_NAME+"(fact_id, instance_hash) "+
		SQL_WITH_SIMPLE_RECORDS_MATCHED_BY_ROOT_GUID +
		SQL_SELECT_SIMPLE_RECORDS_MATCHED_BY_ROOT_GUID;
	
	/**
	 * Matches non-OK product-mapped facts to inventory of SLM-tag components in non-custom
	 * branches for the title and general metric. For components with is_ibm not 0, the inventory
	 * path_id must equal the fact's path_id, so those matches depend on updatePathIds having set
	 * it. A fact passes the bundle check when its type's bundle_id is 0 or a bundle detail row
	 * exists for bundle, product and metric.
	 */
	private static final String SQL_INSERT_RECORDS_MATCHED_WITH_PRODUCTS = 
		" INSERT INTO "+TEMP_TABLE_NAME+"(fact_id, instance_hash) "+
		" SELECT DISTINCT "+
		"    euf.id, "+
		"    pi.instance_hash "+
		" FROM "+TABLE_NAME+" euf "+
		" JOIN sam.expanded_usage_types eut ON eut.id = euf.type_id AND eut.metric_id <> -1 AND eut.bundle_id <> -1 "+
		" JOIN sam.persistent_id_mappings pim ON "+
		"    euf.persistent_id = pim.persistent_id AND "+
		"    pim.type = " + ExpandedUsageMatchType.PRODUCT.getNum() +
		" JOIN sam.software_titles_persistent t ON pim.title_id = t.id AND t.deleted = 0 "+
		" JOIN adm.all_metrics m ON m.id = eut.metric_id "+
		" JOIN adm.branch b ON "+
		"    b.product_id = t.id AND "+
		"    b.is_custom = 0 AND "+
		"    b.metric_id = m.general_metric_id "+
		" JOIN sam.software_components comp ON "+
		"    comp.id = b.component_id AND "+
		"    comp.deleted = 0 AND "+
		"    comp.definition_source_remote_id = " + DefinitionSource.IBM_SLM_TAG +
		" JOIN adm.prod_inv pi ON "+
		"    pi.computer_id = euf.computer_id AND "+
		"    pi.component_id = comp.id AND ("+
		"      comp.is_ibm = 0 OR "+
		"      pi.path_id = euf.path_id"+
		"    ) "+
		" LEFT JOIN ibm.flexpoint_bundles_details_v fb  ON "+
		"    fb.bundle_id = eut.bundle_id AND "+
		"    fb.product_id = t.id AND "+
		"    fb.metric_id = b.metric_id "+
		" WHERE "+
		"    euf.status <> " + ExpandedUsageMatchStatus.OK.getNum() +"  AND "+
		"    ( "+
		"      fb.id IS NOT NULL OR "+
		"      eut.bundle_id = 0 "+
		"   ) "+
		"";

	/**
	 * Lists every instance of every live component sharing the root guid, with tags path, link
	 * value and install path, for facts that have no temp row yet. Running it after
	 * insertSimpleRecordsMatchedByRootGuid therefore leaves only the multi-candidate facts. ORDER
	 * BY euf.id keeps all rows of one fact contiguous.
	 */
	private static final String SQL_GET_RECORDS_MATCHED_BY_ROOT_GUID = 
		" SELECT DISTINCT "+
		"    euf.id, " +
		"    euf.tags_path," +
		"    links.link_value," +
		"    pi2.instance_hash," +
		"    p.path "+
		" FROM "+TABLE_NAME+" euf "+COMPUTERS_JOIN_PLACEHOLDER+
		" JOIN sam.expanded_usage_links links ON euf.link_id = links.id "+
		" JOIN sam.persistent_id_mappings pim ON "+
		"    euf.persistent_id = pim.persistent_id AND "+
		"    pim.type = " + ExpandedUsageMatchType.COMPONENT.getNum() +
		" JOIN sam.software_titles_persistent t ON pim.title_id = t.id AND t.deleted = 0 "+
		" JOIN sam.software_components_persistent comp1 ON t.guid = comp1.root_guid AND comp1.deleted = 0 "+
		" JOIN adm.prod_inv pi1 ON "+
		"    pi1.computer_id = euf.computer_id AND "+
		"    pi1.component_id = comp1.id "+
		" JOIN sam.software_components_persistent comp2 ON comp1.root_guid = comp2.root_guid AND comp2.deleted = 0 "+
		" JOIN adm.prod_inv pi2 ON "+
		"    pi2.computer_id = pi1.computer_id AND "+
		"    pi2.component_id = comp2.id "+
		" JOIN adm.paths p ON pi2.path_id = p.id "+
		" LEFT JOIN "+TEMP_TABLE_NAME+" tmp ON tmp.fact_id = euf.id "+
		" WHERE tmp.fact_id IS NULL AND (euf.status <> " + ExpandedUsageMatchStatus.OK.getNum() + " OR pi1.start_time > ?) "+
		" ORDER BY euf.id ";
	
	/**
	 * Restricts facts to computers whose id appears in the caller's table; that table name is
	 * spliced into the SQL text.
	 */
	private static final String SQL_COMPUTERS_JOIN = " JOIN "+TABLE_NAME_PLACEHOLDER+" c ON c.id = euf.computer_id ";
	
	/**
	 * CASE branches are checked in order and the first hit wins. Example: a product-mapped fact
	 * with a stored relation but no products_metrics row gets NO_CHARGE_UNIT, because that branch
	 * precedes the OK branch. Only facts not already OK are recomputed, so an OK status is never
	 * changed here. A fact with no mapping at all gets NO_CATALOG_RELATION.
	 */
	private static final String SQL_UPDATE_STATUS =
		" MERGE INTO "+ExpandedUsageFactDAO.TABLE_NAME+" euf "+
		" USING "+
		" ( "+
		"  SELECT DISTINCT "+
		"    euf.id AS id, "+
		"    CASE "+
		"      WHEN pim.persistent_id IS NULL THEN " + ExpandedUsageMatchStatus.NO_CATALOG_RELATION.getNum() +"  " +
		"      WHEN euir.fact_id IS NULL AND pim.type = " + ExpandedUsageMatchType.COMPONENT.getNum() + "  THEN " + ExpandedUsageMatchStatus.INSTANCE_NOT_FOUND.getNum() +"  "+
		"      WHEN pm.product_id IS NULL AND pim.type = " + ExpandedUsageMatchType.PRODUCT.getNum() + "  THEN " + ExpandedUsageMatchStatus.NO_CHARGE_UNIT.getNum() +" "+
		"      WHEN fb.id IS NULL AND eut.bundle_id <> 0 AND pim.type = " + ExpandedUsageMatchType.PRODUCT.getNum() + "  THEN " + ExpandedUsageMatchStatus.NO_VALID_BUNDLE.getNum() +" "+
		"      WHEN euir.fact_id IS NOT NULL THEN " +ExpandedUsageMatchStatus.OK.getNum()+
		"      ELSE "+
		ExpandedUsageMatchStatus.UNDEFINED.getNum()+ 
		"    END AS status "+
		"  FROM "+ExpandedUsageFactDAO.TABLE_NAME+" euf "+
		"  JOIN sam.expanded_usage_types eut ON eut.id = euf.type_id "+
		"  JOIN adm.all_metrics m ON m.id = eut.metric_id "+
		"  LEFT JOIN ( SELECT DISTINCT persistent_id, title_id, type FROM sam.persistent_id_mappings ) pim ON euf.persistent_id = pim.persistent_id "+
		"  LEFT JOIN "+ExpandedUsageFactDAO.REL_TABLE_NAME+" euir ON euir.fact_id = euf.id "+
		"  LEFT JOIN sam.products_metrics pm ON "+
		"      pm.product_id = pim.title_id AND "+
		"      pim.type = " + ExpandedUsageMatchType.PRODUCT.getNum() + " AND "+
		"      pm.metric_id = m.general_metric_id "+
		"  LEFT JOIN ibm.flexpoint_bundles_details_v fb ON "+
		"      fb.bundle_id = eut.bundle_id AND "+
		"      fb.product_id = pm.product_id AND "+
		"      fb.metric_id = pm.metric_id "+
		"  WHERE euf.status <> "+ ExpandedUsageMatchStatus.OK.getNum()+
		" ) tmp ON euf.id = tmp.id "+
		" WHEN MATCHED THEN UPDATE "+
		" SET "+
		"    euf.status = tmp.status "+
		semicolonForMSSQL() +
		"";
	
	/**
	 * For non-OK product-mapped facts whose path_id equals -2 and that carry a tags_path, sets
	 * path_id to sam.checksum of that tags_path.
	 */
	private static final String SQL_UPDATE_PATH_IDS =
		" MERGE INTO "+ExpandedUsageFactDAO.TABLE_NAME+" euf "+
		" USING ( "+
		"    SELECT DISTINCT "+
		"      euf.id AS id "+
		"    FROM "+ExpandedUsageFactDAO.TABLE_NAME+" euf "+
		"    JOIN sam.persistent_id_mappings pim ON "+
		"      euf.persistent_id = pim.persistent_id AND "+
		"      pim.type = " + ExpandedUsageMatchType.PRODUCT.getNum() + "  "+
		"   WHERE "+
		"      euf.status <> "+ExpandedUsageMatchStatus.OK.getNum()+" AND "+
		"      euf.path_id = -2 AND "+
		"      euf.tags_path IS NOT NULL "+
		") tmp ON euf.id = tmp.id "+
		" WHEN MATCHED THEN UPDATE "+
		"   SET "+
		"     euf.path_id = sam.checksum(tags_path) "+
		semicolonForMSSQL() +
		"";
	
	/**
	 * Adds a dictionary entry for each new positive path_id of a non-OK product-mapped fact; ids
	 * already in adm.paths are skipped, and DISTINCT merges facts sharing the same id and path.
	 */
	private static final String SQL_UPDATE_ADM_PATHS =
		" INSERT INTO adm.paths (id, path)"+
		"  SELECT DISTINCT"+
		"    euf.path_id, euf.tags_path "+collate()+" FROM "+ExpandedUsageFactDAO.TABLE_NAME+" euf "+
		"  JOIN sam.persistent_id_mappings pim "+
		"  ON "+
		"    euf.persistent_id = pim.persistent_id AND "+
		"    pim.type = " + ExpandedUsageMatchType.PRODUCT.getNum() +" "+
		"  LEFT JOIN adm.paths p ON euf.path_id  = p.id "+
		"  WHERE "+
		"    p.id IS NULL AND "+
		"    euf.status <> " + ExpandedUsageMatchStatus.OK.getNum() + " AND "+
		"    euf.path_id > 0"+
		"";
	
	/**
	 * Yields the distinct inventory instance hashes of default, non-deleted SLM-tag branches for
	 * titles reached from non-OK product-mapped facts.
	 */
	public static final String SQL_NEW_PROD_INV_INSTANCE_HASHES =
		" SELECT DISTINCT pi.instance_hash "+
		" FROM "+ExpandedUsageFactDAO.TABLE_NAME+" euf "+
		" JOIN sam.expanded_usage_types eut ON eut.id = euf.type_id AND eut.metric_id <> -1 "+
		" JOIN sam.persistent_id_mappings pim ON "+
		"    euf.persistent_id = pim.persistent_id AND "+
		"    pim.type = " + ExpandedUsageMatchType.PRODUCT.getNum() +
		" JOIN sam.software_titles_persistent t ON pim.title_id = t.id AND t.deleted = 0 "+
		" JOIN adm.all_metrics m ON m.id = eut.metric_id "+
		" JOIN adm.branch b ON "+
		"    b.product_id = t.id AND "+
		"    b.is_deleted = 0 AND "+
		"    b.is_default = 1 AND "+
		"    b.metric_id = m.general_metric_id "+
		" JOIN sam.software_components comp ON "+
		"    comp.id = b.component_id AND "+
		"    comp.deleted = 0 AND "+
		"    comp.definition_source_remote_id = " + DefinitionSource.IBM_SLM_TAG +" "+
		" JOIN adm.prod_inv pi ON "+
		"    pi.computer_id = euf.computer_id AND "+
		"    pi.component_id = comp.id "+
		" WHERE euf.status <> "+ExpandedUsageMatchStatus.OK.getNum()+"" +
		"";
	
	/**
	 * Rows are executed one at a time rather than batched so each generated key can be read back
	 * into its VO's oid. A non-fact VO throws mid-loop, after earlier rows in the same collection
	 * were already inserted.
	 */
	@Override
	protected void doInsert(Connection con, Collection<PersistentVO> pVOs)
			throws SlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(SQL_INSERT, PreparedStatement.RETURN_GENERATED_KEYS);
			for (PersistentVO pVO : pVOs) {
				ExpandedUsageFactVO eufVO = null;
				if (pVO instanceof ExpandedUsageFactVO) {
					eufVO = (ExpandedUsageFactVO)pVO;
				} else {
					throw objectTypeIncorrectSlmException();
				}
				fillStatementFromVO(stmt, eufVO);
				DBUtility.executeUpdate(stmt);
				rs = stmt.getGeneratedKeys();
				DBUtility.forceNextResultSet(rs);
				eufVO.setOid(rs.getLong(1));
				// Closed on every iteration because the next getGeneratedKeys call replaces the
				// result set.
				DBUtility.close(rs);
			}
		} catch (SQLException e) {
			LT.error("doInsert", e);
			// SQL failures are logged and rethrown as SlmException, the only checked type callers
			// see.
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
	}
	
	/**
	 * Returns how many facts have a status other than OK. The statement and result set are closed
	 * by try-with-resources; the connection stays with the DAO.
	 */
	public long countNotProcessedTags() throws SlmException{
		final String METHOD = "countNotProcessedTags";
		try {
			try (Statement stmt = getConnection().createStatement()) {
				try(ResultSet rs = stmt.executeQuery(SQL_GET_TAGS_TO_PROCESS)){
					if (rs.next()) {
						return DBUtility.getLong(rs,1);
					} else {
						LT.warning(CLASSNAME, METHOD, "Problem with executing query for counting not processed tags.");
						return 0L;
					}
				}
			}
		} catch (SQLException e) {
			LT.error(CLASSNAME, METHOD, e.getLocalizedMessage());
			throw SqlUtility.sqlToSlmException(e);
		}
	}

	/**
	 * Must be called before any method that writes or reads the temp table. The existing table is
	 * dropped first so a leftover from an earlier pass cannot leak pairs, and the index is created
	 * only after the table exists.
	 */
	public void prepareTable() throws SlmException{
		
		Connection connection = null;
		try {
			connection = getConnection();
			DBUtility.dropTable(TEMP_TABLE_NAME, connection, true);
			DBUtility.executeStatement(connection,SQL_CREATE_TMP_TABLE);
			DBUtility.executeStatement(connection,SQL_CREATE_TMP_INDEX);
		} catch (SQLException sqle) {
			throw SqlUtility.sqlToSlmException(sqle);
		}	
	}
	
	public void dropTable() throws SlmException{
		DBUtility.dropTable(TEMP_TABLE_NAME, getConnection(), true);
	}
	
	/**
	 * An empty list returns before any statement is prepared; otherwise every pair is queued and
	 * sent in a single batch. A null list fails at isEmpty with NullPointerException.
	 */
	public void insertInstanceRelsToTemp(List<ExpandedUsageInventoryRelVO> rels) throws SlmException{
		if (rels.isEmpty()) {
			return;
		}
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_INSERT_TO_TEMP);
			for (ExpandedUsageInventoryRelVO vo : rels) {
				int i = 1;
				DBUtility.setLong(stmt, i++, vo.getFactId());
				DBUtility.setLong(stmt, i++, vo.getInstanceHash());
				DBUtility.addBatchUpdate(stmt);
			}
			DBUtility.sendBatchUpdate(stmt);	
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
		
	}
	
	/**
	 * Acts only on facts present in the temp table, so it must follow the methods that fill it for
	 * this pass.
	 */
	public void deleteInstanceRels() throws SlmException{		
		update(SQL_DELETE_FROM_REL);
	}
	
	/**
	 * Its result does not depend on whether it runs before or after deleteInstanceRels, since the
	 * pairs it inserts are all in the temp table and are never deleted.
	 */
	public void insertInstanceRels() throws SlmException{
		update(SQL_INSERT_TO_REL);
	}
	
	/**
	 * Reads the relation table, so statuses reflect the relations as they stand when this runs;
	 * call it after the relation updates to count new matches as OK.
	 */
	public void updateStatus() throws SlmException{
		update(SQL_UPDATE_STATUS);
	}
	
	public void updatePathIds() throws SlmException{
		update(SQL_UPDATE_PATH_IDS);
	}
	
	/**
	 * Locks adm.paths through the lock helper, with 3 as its count argument, before inserting,
	 * then runs statistics on the table. Only positive path ids are inserted, so facts still at -2
	 * before updatePathIds add nothing.
	 */
	public void updatePathsDictionary() throws SlmException{
		DBUtility.lockTableTryMultipleTimes(getConnection(),
				"adm.paths", 3, true);
		update(SQL_UPDATE_ADM_PATHS);
		DBUtility.runRunstatsOnTable(getConnection(), "adm.paths");
		
	}
	
	/**
	 * Loads every fact row into memory in one list, with no filter.
	 */
	public List<ExpandedUsageFactVO> loadAll() throws SlmException{
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		List<ExpandedUsageFactVO> result = new ArrayList<>();
		try {
			con = getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(SQL_LOAD_ALL);
			while (rs.next()) {
				result.add((ExpandedUsageFactVO)createVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			LT.error(e.getLocalizedMessage());
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}

	/**
	 * Builds pair-only VOs; tagsPath, linkValue and installPath stay null.
	 */
	public List<ExpandedUsageInventoryRelVO> loadAllRels() throws SlmException{
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		List<ExpandedUsageInventoryRelVO> result = new ArrayList<>();
		try {
			con = getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(SQL_LOAD_ALL_RELS);
			while (rs.next()) {
				result.add(new ExpandedUsageInventoryRelVO(
						DBUtility.getLong(rs, 1), 
						DBUtility.getLong(rs, 2)));
			}
		} catch (SQLException e) {
			LT.error(e.getLocalizedMessage());
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}
	
	/**
	 * A null computersTable removes the join, so all computers are considered. The single
	 * placeholder is bound to lastManagerRun by the base class update call.
	 */
	public void insertSimpleRecordsMatchedByRootGuid(Timestamp lastManagerRun, String computersTable) throws SlmException{
		String sql = SQL_MATCH_SIMPLE_RECORDS_BY_ROOT_GUID_MSSQL;
		if (isDB2()) {
			sql = SQL_MATCH_SIMPLE_RECORDS_BY_ROOT_GUID_DB2;
		}
		update(sql.replaceAll(COMPUTERS_JOIN_PLACEHOLDER, 
				computersTable == null ? "": 
					SQL_COMPUTERS_JOIN.replaceAll(TABLE_NAME_PLACEHOLDER, computersTable)), 
					lastManagerRun);
	}
	
	/**
	 * Uses the same computer-join substitution as insertSimpleRecordsMatchedByRootGuid. Each row
	 * becomes a fully populated VO, and rows of one fact arrive adjacent because of the query's
	 * ordering.
	 */
	public List<ExpandedUsageInventoryRelVO> getRecordsMatchedByRootGuid(Timestamp lastManagerRun, String computersTable) throws SlmException{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ExpandedUsageInventoryRelVO> result = new ArrayList<>();
		try {
			con = getConnection();
			String sql = SQL_GET_RECORDS_MATCHED_BY_ROOT_GUID.replaceAll(COMPUTERS_JOIN_PLACEHOLDER, 
					computersTable == null ? "": 
						SQL_COMPUTERS_JOIN.replaceAll(TABLE_NAME_PLACEHOLDER, computersTable));
			stmt = con.prepareStatement(sql);
			DBUtility.setGmtTimestamp(stmt, 1, lastManagerRun);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ExpandedUsageInventoryRelVO vo = new ExpandedUsageInventoryRelVO();
				int i = 1;
				vo.setFactId(DBUtility.getLong(rs, i++));
				vo.setTagsPath(DBUtility.getString(rs,i++));
				vo.setLinkValue(DBUtility.getString(rs,i++));
				vo.setInstanceHash(DBUtility.getLong(rs, i++));
				vo.setInstallPath(DBUtility.getString(rs,i++));
				result.add(vo);
			}
		} catch (SQLException e) {
			LT.error(e.getLocalizedMessage());
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}

	public void insertRecordsMatchedWithProducts() throws SlmException {
		update(SQL_INSERT_RECORDS_MATCHED_WITH_PRODUCTS);
	}

	/**
	 * lastManagerRun is bound as a GMT timestamp to the query's single placeholder; the result
	 * holds each computer id once, ascending.
	 */
	public List<Long> getComputers(Timestamp lastManagerRun) throws SlmException{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> result = new ArrayList<>();
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_GET_COMPUTERS);
			DBUtility.setGmtTimestamp(stmt, 1, lastManagerRun);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(DBUtility.getLong(rs, 1));
			}
		} catch (SQLException e) {
			LT.error(e.getLocalizedMessage());
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}

	/**
	 * Setter order must follow the ALL column list. tagsPath goes through setOptString, and status
	 * is stored as the short returned by getNum, so a null match status throws
	 * NullPointerException.
	 */
	@Override
	protected void fillStatementFromVO(PreparedStatement stmt, PersistentVO vo) throws SQLException {
		int i = 1;
		ExpandedUsageFactVO eufVO = (ExpandedUsageFactVO)vo;
		DBUtility.setLong(stmt, i++, eufVO.getComputerId());
		DBUtility.setLong(stmt, i++, eufVO.getTypeId());
		DBUtility.setLong(stmt, i++, eufVO.getLinkId());
		DBUtility.setLong(stmt, i++, eufVO.getNameId());
		DBUtility.setGmtTimestamp(stmt, i++, eufVO.getFirstSeen());
		DBUtility.setGmtTimestamp(stmt, i++, eufVO.getLastSeen());
		DBUtility.setGmtTimestamp(stmt, i++, eufVO.getCreatedAt());
		DBUtility.setLong(stmt, i++, eufVO.getLastMediumValuesSum());
		DBUtility.setLong(stmt, i++, eufVO.getLastMediumTimesSum());
		DBUtility.setString(stmt, i++, eufVO.getPersistentId());
		DBUtility.setOptString(stmt, i++, eufVO.getTagsPath());
		DBUtility.setShort(stmt, i++, eufVO.getMatchStatus().getNum());
		DBUtility.setLong(stmt, i++, eufVO.getPathId());
	}

	/**
	 * Indexes 1 to 14 follow SQL_LOAD_ALL, with the id as oid. The stored short is turned back
	 * into a status with getInstanceByNum.
	 */
	@Override
	protected PersistentVO createVOFromResultSet(ResultSet rs) throws SQLException {
		ExpandedUsageFactVO vo = new ExpandedUsageFactVO();
		int i = 1;
		vo.setOid(DBUtility.getLong(rs, i++));
		vo.setComputerId(DBUtility.getLong(rs, i++));
		vo.setTypeId(DBUtility.getLong(rs, i++));
		vo.setLinkId(DBUtility.getLong(rs, i++));
		vo.setNameId(DBUtility.getLong(rs, i++));
		vo.setFirstSeen(DBUtility.getGmtTimestamp(rs, i++));
		vo.setLastSeen(DBUtility.getGmtTimestamp(rs, i++));
		vo.setCreatedAt(DBUtility.getGmtTimestamp(rs, i++));
		vo.setLastMediumValuesSum(DBUtility.getLong(rs, i++));
		vo.setLastMediumTimesSum(DBUtility.getLong(rs, i++));
		vo.setPersistentId(DBUtility.getString(rs, i++));
		vo.setTagsPath(DBUtility.getString(rs, i++));
		vo.setMatchStatus(ExpandedUsageMatchStatus.getInstanceByNum(DBUtility.getShort(rs, i++)));
		vo.setPathId(DBUtility.getLong(rs, i++));
		return vo;
	}
	
	/**
	 * One row of sam.expanded_usage_facts; the database id is held as the oid inherited from
	 * PersistentVO and is filled by doInsert or createVOFromResultSet.
	 */
	public static class ExpandedUsageFactVO extends PersistentVO{
		
		private long computerId;
		private long typeId;
		private long linkId;
		private long nameId;
		private Timestamp firstSeen;
		private Timestamp lastSeen;
		private Timestamp createdAt;
		private long lastMediumValuesSum;
		private long lastMediumTimesSum;
		private String persistentId;
		private String tagsPath;
		private ExpandedUsageMatchStatus matchStatus;
		private long pathId;
		
		public ExpandedUsageFactVO() {}

		/**
		 * oid is passed to the PersistentVO constructor; every other argument maps to one column
		 * of the fact row.
		 */
		public ExpandedUsageFactVO(long oid, long computerId, long typeId, long linkId, long nameId,
				Timestamp firstSeen, Timestamp lastSeen, Timestamp createdAt, long lastMediumValuesSum,
				long lastMediumTimesSum, String persistentId, String tagsPath,
				ExpandedUsageMatchStatus matchStatus, long pathId) {
			super(oid);
			this.computerId = computerId;
			this.typeId = typeId;
			this.linkId = linkId;
			this.nameId = nameId;
			this.firstSeen = firstSeen;
			this.lastSeen = lastSeen;
			this.createdAt = createdAt;
			this.lastMediumValuesSum = lastMediumValuesSum;
			this.lastMediumTimesSum = lastMediumTimesSum;
			this.persistentId = persistentId;
			this.tagsPath = tagsPath;
			this.matchStatus = matchStatus;
			this.pathId = pathId;
		}
		public long getComputerId() {
			return computerId;
		}
		public void setComputerId(long computerId) {
			this.computerId = computerId;
		}
		public long getTypeId() {
			return typeId;
		}
		public void setTypeId(long typeId) {
			this.typeId = typeId;
		}
		public long getLinkId() {
			return linkId;
		}
		public void setLinkId(long linkId) {
			this.linkId = linkId;
		}
		public long getNameId() {
			return nameId;
		}
		public void setNameId(long nameId) {
			this.nameId = nameId;
		}
		public Timestamp getFirstSeen() {
			return firstSeen;
		}
		public void setFirstSeen(Timestamp firstSeen) {
			this.firstSeen = firstSeen;
		}
		public Timestamp getLastSeen() {
			return lastSeen;
		}
		public void setLastSeen(Timestamp lastSeen) {
			this.lastSeen = lastSeen;
		}
		public Timestamp getCreatedAt() {
			return createdAt;
		}
		public void setCreatedAt(Timestamp createdAt) {
			this.createdAt = createdAt;
		}
		public long getLastMediumValuesSum() {
			return lastMediumValuesSum;
		}
		public void setLastMediumValuesSum(long lastMediumValuesSum) {
			this.lastMediumValuesSum = lastMediumValuesSum;
		}
		public long getLastMediumTimesSum() {
			return lastMediumTimesSum;
		}
		public void setLastMediumTimesSum(long lastMediumTimesSum) {
			this.lastMediumTimesSum = lastMediumTimesSum;
		}
		public String getPersistentId() {
			return persistentId;
		}
		public void setPersistentId(String persistentId) {
			this.persistentId = persistentId;
		}
		public String getTagsPath() {
			return tagsPath;
		}
		public void setTagsPath(String tagsPath) {
			this.tagsPath = tagsPath;
		}
		public ExpandedUsageMatchStatus getMatchStatus() {
			return matchStatus;
		}
		public void setMatchStatus(ExpandedUsageMatchStatus matchStatus) {
			this.matchStatus = matchStatus;
		}
		public long getPathId() {
			return pathId;
		}
		public void setPathId(long pathId) {
			this.pathId = pathId;
		}
		
		@Override
		public String toString() {
			return "ExpandedUsageFactVO [computerId=" + computerId + ", typeId=" + typeId + ", linkId=" + linkId
					+ ", nameId=" + nameId + ", firstSeen=" + firstSeen + ", lastSeen=" + lastSeen + ", createdAt="
					+ createdAt + ", lastMediumValuesSum=" + lastMediumValuesSum + ", lastMediumTimesSum="
					+ lastMediumTimesSum + ", persistentId=" + persistentId + ", tagsPath=" + tagsPath + ", matchStatus="
					+ matchStatus + ", pathId=" + pathId + "]";
		}
	
	}
	
	/**
	 * Used in two shapes: a bare (factId, instanceHash) pair for the temp and relation tables, and
	 * a full candidate row from getRecordsMatchedByRootGuid that also carries tags path, link
	 * value and install path.
	 */
	public static class ExpandedUsageInventoryRelVO {
		private long factId;
		private String tagsPath;
		private String linkValue;
		private long instanceHash;
		private String installPath;
		
		public ExpandedUsageInventoryRelVO() {
		}
		
		/**
		 * Pair form used by loadAllRels and for rows written by insertInstanceRelsToTemp; the
		 * string fields stay null.
		 */
		public ExpandedUsageInventoryRelVO(long factId, long instanceHash) {
			this.factId = factId;
			this.instanceHash = instanceHash;
		}
		
		public ExpandedUsageInventoryRelVO(long factId, String tagsPath,
				String linkValue, long instanceHash, String installPath) {
			this.factId = factId;
			this.tagsPath = tagsPath;
			this.linkValue = linkValue;
			this.instanceHash = instanceHash;
			this.installPath = installPath;
		}

		public long getFactId() {
			return factId;
		}
		public void setFactId(long factId) {
			this.factId = factId;
		}
		public String getTagsPath() {
			return tagsPath;
		}
		public void setTagsPath(String tagsPath) {
			this.tagsPath = tagsPath;
		}
		public String getLinkValue() {
			return linkValue;
		}
		public void setLinkValue(String linkValue) {
			this.linkValue = linkValue;
		}
		public long getInstanceHash() {
			return instanceHash;
		}
		public void setInstanceHash(long instanceHash) {
			this.instanceHash = instanceHash;
		}

		public String getInstallPath() {
			return installPath;
		}

		public void setInstallPath(String installPath) {
			this.installPath = installPath;
		}

		/**
		 * Includes every field, so pair-only instances print null for the three string fields.
		 */
		@Override
		public String toString() {
			return "ExpandedUsageInventoryRelVO [factId=" + factId
					+ ", tagsPath=" + tagsPath + ", linkValue=" + linkValue
					+ ", instanceHash=" + instanceHash + ", installPath="
					+ installPath + "]";
		}
	}

}
