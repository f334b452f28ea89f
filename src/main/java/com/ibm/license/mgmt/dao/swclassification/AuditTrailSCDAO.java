/*
 * Records software-classification actions in the audit trail by running INSERT ... SELECT
 * statements into sam.audit_trails_insert_v. Each statement writes one row per group of affected
 * software instances, using MAX(pi.id) as the target id and putting host, component, path,
 * release, bundle or metric details in the param columns. The affected instances come from one of
 * two places: the SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS fragment, used by the methods
 * that take a session key, or a caller-supplied table or subquery written into
 * TABLE_NAME_PLACEHOLDER. Either way, the selection must be in place before a method runs. The
 * public methods choose a statement and an action type, fill any text placeholders, and pass bind
 * values to the inherited update in the order of the statement's ? markers. Several statements
 * join back through instance_hash, branch, or computer and release, so they also log related
 * instances beyond the selected ones.
 */
package com.ibm.license.mgmt.dao.swclassification;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.ExcludedTargetType;
import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * Relies on update and concat() inherited from DAO and declares only constants, so each method's
 * effect depends solely on its arguments and on the rows the statements read.
 */
public class AuditTrailSCDAO extends DAO{

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private static final String CLASS_NAME = AuditTrailSCDAO.class.getName();

	/**
	 * Marker replaced by caller text before execution. The text is pasted in verbatim, so it must
	 * be valid where a table name stands (aliased tmp) and expose the column the statement reads:
	 * id for the confirm, assign and unassign statements, prod_inv_id for the exclude statement.
	 */
	public static final String TABLE_NAME_PLACEHOLDER = "%TABLE_NAME%";
	/**
	 * Marker at the start of a parenthesised WHERE group. It is replaced either by an empty string
	 * or by a condition ending in OR, so the group reads either (pi.status = ?) or (condition OR
	 * pi.status = ?).
	 */
	public static final String OPTIONAL_PART_PLACEHOLDER = "%OPTIONAL_PART%";

	/**
	 * Gives NULL for param3 when the instance has no path row (the LEFT JOIN yields NULL) or when
	 * the path is the literal '-1'; otherwise it gives the path text.
	 */
	public static final String SQL_TRUNCATED_PATH = 
		" case when fp.path is null or fp.path = '-1' then null else fp.path end ";

	/**
	 * Select list shared by the confirm-style statements, mapping in order to user_id, target_id,
	 * target_type, action_type and param1-param8. Its two ? markers take the user id and the
	 * action type, so every statement using it binds those first. param2 joins component name and
	 * release with a space, and param4 is the release name and release, or NULL when no release
	 * row matched. param6 is the branch metric, and param8 maps is_charged 1 to 1, 0 to 2 and
	 * anything else, including NULL, to NULL.
	 */
	private static final String SQL_CONFIRM_PARAMS = 
		"   ?, " +
		" MAX(pi.id), " +
		AuditTrailsDAO.TargetType.SOFTWARE_INSTANCE.getType() + ", " +
		" ?, " +
		" comp.hostname, " +
		" c.name " + concat() + " ' ' " + concat() + " c.release, " +
		SQL_TRUNCATED_PATH + ", " +
		" CASE" +
		"	 WHEN r.name IS NULL THEN NULL" +
		"	 ELSE r.name " + concat() + " ' ' " + concat() + " r.release END, " +
		" NULL, " +
		" b.metric_id, " +
		" NULL, " +
		" CASE" +
		"	 WHEN b.is_charged = 1 THEN 1" +
		"	 WHEN b.is_charged = 0 THEN 2" +
		"	 ELSE NULL END ";

	/**
	 * Select list for suppress and unsuppress. It keeps the confirm list's first seven columns,
	 * but param4 is a third ? marker (the comment, or NULL for unsuppress) and param5-param8 are
	 * NULL.
	 */
	private static final String SQL_SUPPRESS_PARAMS = 
		" ?, " +
		" MAX(pi.id), " +
		AuditTrailsDAO.TargetType.SOFTWARE_INSTANCE.getType() + ", " +
		" ?, " +
		" comp.hostname, " +
		" c.name " + concat() + " ' ' " + concat() + " c.release, " +
		SQL_TRUNCATED_PATH + ", " +
		" ?, " +
		" NULL, " +
		" NULL, " +
		" NULL, " +
		" NULL ";
	
	/**
	 * Logs every IBM instance that shares instance_hash and branch_id with any item in the session
	 * set, so instances beyond the selected records are logged too. It writes one row per distinct
	 * host, component, path, release, metric and charge flag. Because r is left-joined, r.is_ibm
	 * is NULL when there is no release, and a row then passes only through c.is_ibm. Bound values:
	 * user id, action type, then the session key.
	 */
	private static final String SQL_UPDATE_AUDIT_TRAIL_FOR_CONFIRM = 
		"	INSERT " +
		" INTO " +
		" sam.audit_trails_insert_v " +
		" ( " +
		"	user_id, " +
		"	target_id, " +
		"	target_type, " +
		"	action_type, " +
		"	param1, " +
		"	param2, " +
		"	param3, " +
		"	param4, " +
		"	param5, " +
		"	param6, " +
		"	param7, " +
		"	param8 " +
		" ) " +
		" SELECT " +
			SQL_CONFIRM_PARAMS +
		" FROM " +
			" adm.prod_inv pi " +
		" JOIN " +
		" ( " +
		"   SELECT DISTINCT" +
		" 	 instance_hash, " +
		" 	 branch_id " +
		"   FROM " +
			SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS + " tbi " +
		"   JOIN " +
		"	 adm.prod_inv prod_inv " +
		" ON " +
		" 	 tbi.item_id = prod_inv.id " +
		" ) tmp " +
		" ON " +
		" 	tmp.instance_hash = pi.instance_hash " +
		" AND " +
		" 	tmp.branch_id = pi.branch_id " +
		" JOIN " +
		    "ibm.computer_hw comp " +
		"  ON " +
		    "comp.computer_id = pi.computer_id " +
		" JOIN " +
			"sam.software_components c " +
		" ON " +
			"pi.component_id = c.id " +
		" LEFT JOIN " +
			"adm.branch b " +
		" ON " +
			"pi.branch_id = b.id " +
		" LEFT JOIN " +
			"sam.software_title_releases r " +
		" ON " +
			"b.release_id = r.id " +
		" LEFT JOIN " +
			"adm.paths fp " +
		" ON " +
			"pi.path_id = fp.id " +
		" WHERE " +
			"c.is_ibm = 1" +
		" OR " +
			"r.is_ibm = 1 " +
		" GROUP BY " +
			"comp.hostname, " +
			"c.name, " +
			"c.release, " +
			"fp.path, " +
			"r.name, " +
			"r.release, " +
			"b.metric_id, " +
			"b.is_charged " ;

	/**
	 * Confirm statement that reads selected ids from the table substituted for the placeholder
	 * instead of the session set. It adds pi.status <> ? as a third marker, so instances whose
	 * status already equals the bound value are left out. The two is_ibm tests are parenthesised
	 * so that the status test applies to both.
	 */
	private static final String SQL_UPDATE_AUDIT_TRAIL_FOR_CONFIRM_WITH_TMP_TABLE = 
			"	INSERT " +
		" INTO " +
			" sam.audit_trails_insert_v " +
		" ( " +
			"	user_id, " +
			"	target_id, " +
			"	target_type, " +
			"	action_type, " +
			"	param1, " +
			"	param2, " +
			"	param3, " +
			"	param4, " +
			"	param5, " +
			"	param6, " +
			"	param7, " +
			"	param8 " +
		" ) " +
		" SELECT " +
				SQL_CONFIRM_PARAMS +
		" FROM " +
			" adm.prod_inv pi  " +
		" JOIN ( " +
		"     SELECT DISTINCT " +
		"		 instance_hash, " +
		"		 branch_id " +
		"     FROM " +
				TABLE_NAME_PLACEHOLDER + " tmp " +
		"     JOIN " +
		"		 adm.prod_inv prod_inv " +
		"   ON " +
		"		 tmp.id = prod_inv.id " +
		"   ) tmp " +
		" ON " +
		" 	tmp.instance_hash = pi.instance_hash " +
		" AND " +
		" 	tmp.branch_id = pi.branch_id " +
		" JOIN " +
			"ibm.computer_hw comp " +
		"  ON " +
			"comp.computer_id = pi.computer_id " +
		" JOIN " +
			"sam.software_components c " +
		" ON " +
			"pi.component_id = c.id " +
		" LEFT JOIN " +
			"adm.branch b " +
		" ON " +
			"pi.branch_id = b.id " +
		" LEFT JOIN " +
			"sam.software_title_releases r " +
		" ON " +
			"b.release_id = r.id " +
		" LEFT JOIN " +
			"adm.paths fp " +
		" ON " +
			"pi.path_id = fp.id " +
		" WHERE " +
		    "pi.status <> ? " +
		"AND " +
			"(c.is_ibm = 1" +
		" OR " +
			"r.is_ibm = 1) " +
		" GROUP BY " +
			"comp.hostname, " +
			"c.name, " +
			"c.release, " +
			"fp.path, " +
			"r.name, " +
			"r.release, " +
			"b.metric_id, " +
			"b.is_charged " ;
		
	/**
	 * Widens the selection to every IBM instance on the same computer with the same release as a
	 * session item, because the inner query groups by computer_id and release_id rather than by
	 * instance_hash. Branch and release are inner joins here, so instances without them are
	 * dropped. The left join to excluded_targets finds a computer-level exclusion for that
	 * release, and et.release_id is NULL when none exists. Bound values: user id, action type,
	 * session key, status value.
	 */
	private static final String SQL_UPDATE_AUDIT_TRAIL_FOR_CONFIRM_OF_EXCLUDED = 
		"   INSERT " +
		" INTO " +
			"sam.audit_trails_insert_v " +
		" ( " +
			"user_id, " +
			"target_id, " +
			"target_type, " +
			"action_type, " +
			"param1, " +
			"param2, " +
			"param3, " +
			"param4, " +
			"param5, " +
			"param6, " +
			"param7, " +
			"param8 " +
		" ) " +
		" SELECT " +
			SQL_CONFIRM_PARAMS +
		" FROM " +
			"adm.prod_inv pi " +
		" JOIN " +
		" ( " +
		"	 SELECT " +
		"		 prod_inv.computer_id AS computer_id, " +
		"		 b.release_id AS release_id " +
		"	 FROM " +
				SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS + " tbi " +
		"	 JOIN " +
		"		 adm.prod_inv prod_inv " +
		" 	 ON " +
		" 		 tbi.item_id = prod_inv.id " +
		"	 JOIN " +
		"		 adm.branch b " +
		" 	 ON " +
		" 		 b.id = prod_inv.branch_id " +
		"	 GROUP BY " +
		" 		 prod_inv.computer_id, " +
		" 		 b.release_id " +
		" ) tmp " +
		" ON " +
		" 	tmp.computer_id = pi.computer_id " +
		" JOIN " +
		    "ibm.computer_hw comp " +
		"  ON " +
		    "comp.computer_id = pi.computer_id " +
		" JOIN " +
			"sam.software_components c " +
		" ON " +
			"pi.component_id = c.id " +
		" JOIN " +
			"adm.branch b " +
		" ON " +
			"pi.branch_id = b.id " +
		" AND " +
			"b.release_id = tmp.release_id " +
		" JOIN " +
			"sam.software_title_releases r " +
		" ON " +
			"b.release_id = r.id " +
		" LEFT JOIN " +
			"adm.paths fp " +
		" ON " +
			"pi.path_id = fp.id " +
		" LEFT JOIN " +
		    "adm.excluded_targets et " +
		" ON " +
		    "et.target_id = pi.computer_id " +
		" AND " +
		    "et.target_type = " + ExcludedTargetType.COMPUTER.getId() +
		" AND " +
		    "et.release_id = b.release_id " +
		" WHERE " +
			"(c.is_ibm = 1" +
		" OR " +
			"r.is_ibm = 1) " +
		" AND " +
			"("+ OPTIONAL_PART_PLACEHOLDER + " pi.status = ?) " +
		" GROUP BY " +
			"comp.hostname, " +
			"c.name, " +
			"c.release, " +
			"fp.path, " +
			"r.name, " +
			"r.release, " +
			"b.metric_id, " +
			"b.is_charged ";
		
	/**
	 * The inner query tags each session instance hash as suppressed 0 (no info row, or a 0 flag)
	 * or 1, which the optional part can filter on. Only the component's is_ibm is tested, release
	 * and branch are not joined, and param4-param8 are NULL, so rows group by host, component and
	 * path only.
	 */
	private static final String SQL_UPDATE_AUDIT_TRAIL_FOR_CONFIRM_OF_SUPPRESSED = 
		"   INSERT " +
		" INTO " +
			"sam.audit_trails_insert_v " +
		" ( " +
			"user_id, " +
			"target_id, " +
			"target_type, " +
			"action_type, " +
			"param1, " +
			"param2, " +
			"param3, " +
			"param4, " +
			"param5, " +
			"param6, " +
			"param7, " +
			"param8 " +
		" ) " +
		" SELECT " +
		"   ?, " +
		" 	MAX(pi.id), " +
		"	" + AuditTrailsDAO.TargetType.SOFTWARE_INSTANCE.getType() + ", " +
		"	?, " +
		"	comp.hostname, " +
		"	c.name " + concat() + " ' ' " + concat() + " c.release, " +
		SQL_TRUNCATED_PATH + ", " +
		"   NULL, " +
		"   NULL, " +
		"   NULL, " +
		"   NULL, " +
		"   NULL " +
		" FROM " +
			"adm.prod_inv pi " +
		" JOIN " +
		" ( " +
		"	 SELECT DISTINCT " +
		"		 prod_inv.instance_hash, " +
		"		 CASE " +
		"			 WHEN cii.suppressed IS NULL OR cii.suppressed = 0 THEN 0 " +
		"			 ELSE 1 " +
		" 		 END AS suppressed " +
		"	 FROM " +
				SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS + " tbi " +
		"	 JOIN " +
		" 		 adm.prod_inv prod_inv " +
		" 	 ON " +
		"		 tbi.item_id = prod_inv.id " +
		"	 LEFT JOIN " +
		"		 adm.component_instance_info cii " +
		" 	 ON " +
		"		 cii.instance_hash = prod_inv.instance_hash " +
		" ) tmp " +
		" ON " +
		" 	tmp.instance_hash = pi.instance_hash " +				
		" JOIN " +
		    "ibm.computer_hw comp " +
		"  ON " +
		    "comp.computer_id = pi.computer_id " +
		" JOIN " +
			"sam.software_components c " +
		" ON " +
			"pi.component_id = c.id " +
		" LEFT JOIN " +
			"adm.paths fp " +
		" ON " +
			"pi.path_id = fp.id " +
		" WHERE " +
			"c.is_ibm = 1 " +
		" AND " +
			"("+ OPTIONAL_PART_PLACEHOLDER + " pi.status = ?) " +
		" GROUP BY " +
			"comp.hostname, " +
			"c.name, " +
			"c.release, " +
			"fp.path ";
		
	/**
	 * The inner query pairs each selected instance's component with every branch of that component
	 * having the bound release, metric and charge flag. It then keeps only instances whose own
	 * branch is one of those, so metric and charge come from that branch. Bound values in order:
	 * user id, action type, session key, release id, metric id, charge flag.
	 */
	private static final String SQL_UPDATE_AUDIT_TRAIL_FOR_CONFIRM_OF_SHARED = 
			"   INSERT " +
			" INTO " +
			"	sam.audit_trails_insert_v " +
			" ( " +
			"	user_id, " +
			"	target_id, " +
			"	target_type, " +
			"	action_type, " +
			"	param1, " +
			"	param2, " +
			"	param3, " +
			"	param4, " +
			"	param5, " +
			"	param6, " +
			"	param7, " +
			"	param8 " +
			" ) " +
			" SELECT " +
			"   ?, " +
			"	MAX(pi.id), " +
			"	" + AuditTrailsDAO.TargetType.SOFTWARE_INSTANCE.getType() + ", " +
			"	?, " +
			"	comp.hostname, " +
			"	c.name " + concat() + " ' ' " + concat() + " c.release, " +
			SQL_TRUNCATED_PATH + ", " +
			"   CASE" +
			"  	WHEN r.name IS NULL THEN NULL" +
			"  	ELSE r.name " + concat() + " ' ' " + concat() + " r.release" +
			"   END, " +
			"   NULL, " +
			"   tmp.metric_id, " +
			"   NULL, " +
			"   CASE" +
			"	WHEN tmp.is_charged = 1 THEN 1" +
			"   WHEN tmp.is_charged = 0 THEN 2" +
			"	ELSE NULL" +
			"	END " +
			" FROM " +
			" 	adm.prod_inv pi " +
			" JOIN ( " +
			"   SELECT DISTINCT " +
			"		 instance_hash, " +
			"		 b.id AS branch_id, " +
			"		 b.metric_id AS metric_id, " +
			"		 b.release_id AS release_id, " +
			"		 b.is_charged " +
			"   FROM " +
					SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS + " tbi  " +
			"   JOIN " +
			"		 adm.prod_inv prod_inv " +
			"	ON " +
			"   	 tbi.item_id = prod_inv.id " +
			"   JOIN " +
			"		 adm.branch b " +
			" 	ON " +		
			"   	 prod_inv.component_id = b.component_id " +
			"   AND " +
			"   	 b.release_id = ? " +
			" 	AND " +
			"   	 b.metric_id = ? " +
			"	AND " +
			"	     b.is_charged = ? " +
			" ) tmp " +
			" ON " +
			" 	tmp.instance_hash = pi.instance_hash " +								
			" AND " +
			" 	tmp.branch_id = pi.branch_id " +
			" JOIN " +
			"   ibm.computer_hw comp " +
			"  ON " +
			"   comp.computer_id = pi.computer_id " +
			" JOIN " +
			"   sam.software_components c " +
			" ON " +
			"   pi.component_id = c.id " +
			" LEFT JOIN " +
			"   sam.software_title_releases r " +
			" ON " +
			"   tmp.release_id = r.id " +
			" LEFT JOIN " +
			"   adm.paths fp " +
			" ON  " +
			"   pi.path_id = fp.id " +
			" WHERE " +
			"   c.is_ibm = 1 " +
			" OR " +
			"   r.is_ibm = 1 " +
			" GROUP BY " +
			"   comp.hostname, " +
		    "   c.name, " +
		    "   c.release, " +
		    "   fp.path, " +
		    "   r.name, " +
		    "   r.release, " +
		    "   tmp.metric_id, " +
		    "   tmp.is_charged ";
				
	/**
	 * Joins bundles_v on each instance's own bundle_id and skips bundle id 0, so instances in
	 * bundle 0 or with no matching bundle produce no row. param5 carries the bundle name, and
	 * grouping includes it alongside host, component and path. Bound values: user id, action type,
	 * session key.
	 */
	private static final String SQL_UPDATE_AUDIT_TRAIL_FOR_UNASSIGN_FROM_FLEXPOINT_OF_SUPPRESSED = 
		"   INSERT " +
		" INTO " +
		"	sam.audit_trails_insert_v " +
		" ( " +
		"	user_id, " +
		"	target_id, " +
		"	target_type, " +
		"	action_type, " +
		"	param1, " +
		"	param2, " +
		"	param3, " +
		"	param4, " +
		"	param5, " +
		"	param6, " +
		"	param7, " +
		"	param8 " +
		" ) " +
		" SELECT " +
		"   ?, " +
		"	MAX(pi.id), " +
		"	" + AuditTrailsDAO.TargetType.SOFTWARE_INSTANCE.getType() + ", " +
		"	?, " +
		"	comp.hostname, " +
		"	c.name " + concat() + " ' ' " + concat() + " c.release, " +
		SQL_TRUNCATED_PATH + ", " +
		"   NULL, " +
		"   bun.name, " +
		"   NULL, " +
		"   NULL, " +
		"   NULL " +
		" FROM " +
		" 	adm.prod_inv pi " +
		" JOIN ( " +
		" 	SELECT DISTINCT " +
		" 		prod_inv.instance_hash, " +
		" 		CASE " +
		" 			WHEN cii.suppressed IS NULL OR cii.suppressed = 0 THEN 0 " +
		" 			ELSE 1 " +
		" 		END AS suppressed " +
		" 	FROM " +
				SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS + " tbi " +
		" 	JOIN " +
		"		adm.prod_inv prod_inv " +
		" 	ON " +
		" 		tbi.item_id = prod_inv.id " +
		" 	LEFT JOIN " +
		" 		adm.component_instance_info cii " +
		" 	ON " +
		" 		cii.instance_hash = prod_inv.instance_hash " +
		" ) tmp " +
		" ON " +
		" 	tmp.instance_hash = pi.instance_hash " +
		" JOIN " +
	    "	ibm.computer_hw comp " +
		"  ON " +
	    "	comp.computer_id = pi.computer_id " +
		" JOIN " +
		"	sam.software_components c " +
		" ON " +
		" 	pi.component_id = c.id " +
		" JOIN " +
		" 	ibm.bundles_v bun " +
		" ON " +
		" 	bun.id = pi.bundle_id " +
		" AND " +
	    "	bun.id <> 0" +
		" LEFT JOIN " +
		" 	adm.paths fp " +
		" ON " +
		" 	pi.path_id = fp.id " +
		" WHERE " +
		" 	c.is_ibm = 1 " +
		" GROUP BY " +
		" 	comp.hostname, " +
		" 	c.name, " +
	    " 	c.release, " +
	    " 	fp.path, " +
	    " 	bun.name ";

	/**
	 * Same selection and bind order as the shared-confirm statement. Here param4 joins release
	 * name and release directly, with no CASE guard, and SELECT DISTINCT sits on top of the
	 * grouping.
	 */
	private static final String SQL_UPDATE_AUDIT_TRAIL_FOR_SHARE = 
		"   INSERT " +
		" INTO " +
			"sam.audit_trails_insert_v " +
		" ( " +
			"user_id, " +
			"target_id, " +
			"target_type, " +
			"action_type, " +
			"param1, " +
			"param2, " +
			"param3, " +
			"param4, " +
			"param5, " +
			"param6, " +
			"param7, " +
			"param8 " +
		" ) " +
		" SELECT DISTINCT " +
			"	?, " +
			" 	MAX(pi.id), " +
			"	" + AuditTrailsDAO.TargetType.SOFTWARE_INSTANCE.getType() + ", " +
			"	?, " +
			"	comp.hostname, " +
			"	c.name " + concat() + " ' ' " + concat() + " c.release, " +
			SQL_TRUNCATED_PATH + ", " +
			"	r.name " + concat() + " ' ' " + concat() + " r.release, " +
			"   NULL, " +
			"   tmp.metric_id, " +
			"   NULL, " +
			"   CASE" +
			"	   WHEN tmp.is_charged = 1 THEN 1" +
			"	   WHEN tmp.is_charged = 0 THEN 2" +
			"	   ELSE NULL" +
			"	END " +
			" FROM " +
	        "	adm.prod_inv pi " +
		"  JOIN ( " +
		"	SELECT DISTINCT " +
		"		instance_hash, " +
		"		b.id AS branch_id, " +
		"		b.metric_id AS metric_id, " +
		"		b.release_id AS release_id, " +
		"		b.is_charged " +
		"	FROM " +
				SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS + " tbi " +
		"  	 JOIN " +
		"		  adm.prod_inv prod_inv " +
		" 	  ON " +
		"  	  	 tbi.item_id = prod_inv.id " +
		" 	  JOIN " +
		"		  adm.branch b " +
		" 	  ON " +
		"  	  	 prod_inv.component_id = b.component_id " +
		" 	  AND " +
		"  	  	 b.release_id = ? " +
		" 	  AND " +
		"  	  	 b.metric_id = ? " +
			"	AND " +
			"	    b.is_charged = ? " +
			" ) tmp " +
			" ON " +
			" 	tmp.instance_hash = pi.instance_hash " +								
			" AND " +
			" 	tmp.branch_id = pi.branch_id " +
		"  JOIN " +
	    "	ibm.computer_hw comp " +
		"    ON " +
	    "	comp.computer_id = pi.computer_id " +
		"  JOIN " +
		"	 sam.software_components c " +
		"   ON " +
		"	 pi.component_id = c.id " +
		"  LEFT JOIN " +
		"	 sam.software_title_releases r " +
		"   ON " +
		"	 tmp.release_id = r.id " +
		"  LEFT JOIN " +
		"	 adm.paths fp " +
		"   ON " +
		"	 pi.path_id = fp.id  " +
		"  WHERE " +
		    "c.is_ibm = 1 " +
		    "OR r.is_ibm = 1 " +
	    " GROUP BY" +
	        "	comp.hostname, " +
	        "	c.name, " +
	        "	c.release, " +
	        "	fp.path, " +
	        "	r.name, " +
	        "	r.release, " +
		    "	tmp.metric_id, " +
		    "	tmp.is_charged";

	/**
	 * Logs per computer and release rather than per instance. The inner query keeps
	 * MAX(prod_inv.id) for each computer_id and release_id among the listed rows, and the outer
	 * query groups by host and release. param2 is the release name and release, and param3 takes
	 * the third marker (the comment); only releases with is_ibm = 1 are logged. Example: three
	 * listed instances of one IBM release on one host give one row whose target_id is the highest
	 * of the three ids.
	 */
	private static final String SQL_UPDATE_AUDIT_TRAIL_FOR_EXCLUDE = 
		"   INSERT " +
		" INTO " +
		    "sam.audit_trails_insert_v " +
		" ( " +
		    "user_id, " +
		    "target_id, " +
		    "target_type, " +			
		    "action_type, " +
		    "param1, " +
		    "param2, " +
		    "param3, " +
		    "param4, " +
			"param5, " +
			"param6, " +
			"param7, " +
			"param8 " +
		" ) " +
		" SELECT " +
		"   ?, " +
			" MAX(pi.id), " +
		    AuditTrailsDAO.TargetType.SOFTWARE_INSTANCE.getType() + ", " +
		"	?, " +
		    "comp.hostname, " +
		    "r.name " + concat() + " ' ' " + concat() + " r.release, " +
		"   ?, " +
			"NULL, " +		
			"NULL, " +
			"NULL, " +
			"NULL, " +
			"NULL " +
		" FROM " +
			   "adm.prod_inv pi  " +
		" JOIN ( " +
		    "SELECT " +
		        "MAX(prod_inv.id) AS prod_inv_id " +
		    "FROM " +
		    	  TABLE_NAME_PLACEHOLDER + " tmp " +
		    "JOIN " +
		        "adm.prod_inv prod_inv " +
		    "ON " +
		        "tmp.prod_inv_id = prod_inv.id " +
		    "JOIN " +
		        "adm.branch b " +
		     "ON " +
		        "b.id = prod_inv.branch_id " +
		    "GROUP BY " +
		        "prod_inv.computer_id, " +
		        "b.release_id " +
		" ) tmp " +
		 "ON " +
		    "tmp.prod_inv_id = pi.id " +
		"JOIN " +
			"ibm.computer_hw comp " +
		"  ON " +
			"comp.computer_id = pi.computer_id " +
		"JOIN " +
			 "adm.branch b " +
		" ON " +
			 "pi.branch_id = b.id " +
		"JOIN " +
			  "sam.software_title_releases r " +
		" ON " +
			  "b.release_id = r.id " +
		"WHERE " +
		    "r.is_ibm = 1 " +
		"GROUP BY " +
	        "comp.hostname, " +
	        "r.name, " +
	        "r.release ";

	/**
	 * Logs every IBM instance sharing an instance_hash with a session item, one row per host,
	 * component and path. Bound values: user id, action type, the comment into param4, then the
	 * session key.
	 */
	private static final String SQL_UPDATE_AUDIT_TRAIL_FOR_SUPPRESS = 
		"   INSERT " +
		" INTO " +
		    "sam.audit_trails_insert_v " +
		" ( " +
		    "user_id, " +
		    "target_id, " +
		    "target_type, " +
		    "action_type, " +
		    "param1, " +
		    "param2, " +
		    "param3, " +
		    "param4, " +
		    "param5, " +
	        "param6, " +
	        "param7, " +
	        "param8 " + 
		" ) " +
		" SELECT " +
			SQL_SUPPRESS_PARAMS +
		" FROM " +
		     "adm.prod_inv pi " +
		" JOIN " +
		     "( " +
		         "SELECT DISTINCT prod_inv.instance_hash " +
		      "FROM " +
		        SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS + " tbi " +
		     "  JOIN " +
		          "adm.prod_inv prod_inv " +
		     "  ON " +
		          "tbi.item_id = prod_inv.id " +
		     "  LEFT JOIN " +
		          "adm.component_instance_info cii " +
		     "  ON " +
		          "cii.instance_hash = prod_inv.instance_hash " +
		 ") tmp " +
		"  ON " +
		 "tmp.instance_hash = pi.instance_hash " +		
		"JOIN " +
	    "	ibm.computer_hw comp " +
		"  ON " +
	    "	comp.computer_id = pi.computer_id " +
		"JOIN " +
		 "sam.software_components c " +
		"ON " +
		 "pi.component_id = c.id " +
		"LEFT JOIN " +
		 "adm.paths fp " +
		"ON " +
		 "pi.path_id = fp.id " +
		"WHERE " +
		 "c.is_ibm = 1 " +
		"GROUP BY " +
	        "comp.hostname, " +
	        "c.name, " +
	        "c.release, " +
	        "fp.path ";
	
	/**
	 * Logs only instances whose hash is currently flagged as suppressed. tmp.suppressed is 1 only
	 * when component_instance_info holds a non-NULL, non-zero value, so hashes with no info row
	 * are skipped. Bound values: user id, action type, NULL for param4, then the session key.
	 */
	private static final String SQL_UPDATE_AUDIT_TRAIL_FOR_UNSUPPRESS = 
		"   INSERT " +
		" INTO " +
			"sam.audit_trails_insert_v " +
		" ( " +
		"	user_id, " +
		"	target_id, " +
		"	target_type, " +
		"	action_type, " +
		"	param1, " +
		"	param2, " +
		"	param3, " +
		"	param4, " +
		"	param5, " +
        "	param6, " +
        "	param7, " +
        "	param8 " +        
		" ) " +
		" SELECT " +
			SQL_SUPPRESS_PARAMS +
		" FROM " +
			"adm.prod_inv pi " +
		" JOIN " +
		" ( " +
		"	 SELECT DISTINCT " +
		"		 prod_inv.instance_hash, " +
		"		 CASE " +
		"			 WHEN cii.suppressed IS NULL OR cii.suppressed = 0 THEN 0 " +
		"			 ELSE 1 " +
		"		 END AS suppressed " +
			 "  FROM " +
				   SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS + " tbi " +
		"	 JOIN " +
		" 		 adm.prod_inv prod_inv " +
		" 	 ON " +
		" 		 tbi.item_id = prod_inv.id " +
		"	 LEFT JOIN " +
		"		 adm.component_instance_info cii " +
		" 	 ON " +
		" 		 cii.instance_hash = prod_inv.instance_hash " +
		" ) tmp " +
		" ON " +
		" 	tmp.instance_hash = pi.instance_hash " +
		" JOIN " +
	    "	ibm.computer_hw comp " +
		"  ON " +
	    "	comp.computer_id = pi.computer_id " +
		" JOIN " +
		" 	sam.software_components c " +
		" ON " +
		 "	pi.component_id = c.id " +
		" LEFT JOIN " +
		" 	adm.paths fp " +
		" ON " +
		 "	pi.path_id = fp.id " +
		" WHERE " +
		 "	c.is_ibm = 1 " +
		" AND " +
		 "	tmp.suppressed = 1 " +
		" GROUP BY " +
	        "	comp.hostname, " +
	        "	c.name, " +
	        "	c.release, " +
	        "	fp.path ";
	
	/**
	 * Takes instance ids from the substituted table and keeps only instances whose branch product
	 * and metric appear for the given bundle in flexpoint_bundles_details_v. bundles_v then
	 * supplies that bundle's name for param5. The bundle id therefore binds twice, as the third
	 * and fourth markers, after user id and action type. Every join except paths is inner, so an
	 * instance with no branch, release or matching bundle detail produces no row.
	 */
	private static final String SQL_UPDATE_AUDIT_TRAIL_FOR_ASSIGN_TO_FLEXPOINT_BUNDLE = 
			"   INSERT " +
			" INTO " +
			"	sam.audit_trails_insert_v " +
			" ( " +
			"	user_id, " +
			"	target_id, " +
			"	target_type, " +
			"	action_type, " +
			"	param1, " +
			"	param2, " +
			"	param3, " +
			"	param4, " +
			"	param5, " +
	        "	param6, " +
	        "	param7, " +
	        "	param8 " + 		
			" ) " +
			" SELECT " +
			"   ?, " +
			" MAX(pi.id), " +
			AuditTrailsDAO.TargetType.SOFTWARE_INSTANCE.getType() + ", " +
			"?, " +
			    "comp.hostname, " +
			    "c.name " + concat() + " ' ' " + concat() + " c.release, " +
			SQL_TRUNCATED_PATH + ", " +
			"	r.name " + concat() + " ' ' " + concat() + " r.release, " +
			    "bun.name, " +
			    "b.metric_id, " +
			"   NULL, " +
			"   NULL " +
			" FROM " +
			"   adm.prod_inv pi " +
			" JOIN " +
				TABLE_NAME_PLACEHOLDER + " tmp " +
			" ON " +
				"tmp.id = pi.id " +
		    " JOIN " +
		        "adm.branch b " +
		    " ON " +
		        "b.id = pi.branch_id " +
		    " JOIN " +
		    	"ibm.flexpoint_bundles_details_v" + " fbd" +
		    " ON " +
		        "fbd.product_id = b.product_id " +
		    " AND " +
		        "fbd.metric_id = b.metric_id " +		
			" AND " +
			    "fbd.bundle_id = ? " +				
			" JOIN " +
			    "sam.software_title_releases r " +
		    " ON " +
		        "b.release_id = r.id " +
			" JOIN " +
	        "	ibm.computer_hw comp " +
			"  ON " +
	        "	comp.computer_id = pi.computer_id " +
			" JOIN " +
				"sam.software_components c " +
			" ON " +
				"pi.component_id = c.id " +
		    " JOIN " +
			    "ibm.bundles_v bun " +
		    " ON " +
			    "bun.id = ? " +
			" LEFT JOIN " +
			"adm.paths fp " +
			" ON " +
			"pi.path_id = fp.id " +
			" WHERE " +
			"c.is_ibm = 1 " +
		    " GROUP BY " +
	        "   comp.hostname, " +
	        "   c.name, " +
	        "   c.release, " +
	        "   fp.path, " +
	        "	r.name, " +
    	    "	r.release, " +
		    "   bun.name, " +
		    "   b.metric_id ";
		
	/**
	 * Names each listed instance's current bundle from pi.bundle_id and skips bundle id 0. Branch
	 * and release are left joins, so an instance without a branch still logs, with NULL release
	 * (through the CASE) and NULL metric. Only user id and action type are bound.
	 */
	private static final String SQL_UPDATE_AUDIT_TRAIL_FOR_UNASSIGN_FROM_FLEXPOINT_BUNDLE = 
			"   INSERT " +
			" INTO " +
			"	sam.audit_trails_insert_v " +
			" ( " +
			"	user_id, " +
			"	target_id, " +
			"	target_type, " +
			"	action_type, " +
			"	param1, " +
			"	param2, " +
			"	param3, " +
			"	param4, " +
			"	param5, " +
	        "	param6, " +
	        "	param7, " +
	        "	param8 " + 			
			" ) " +
			" SELECT " +
			"   ?, " +
			" MAX(pi.id), " +
			AuditTrailsDAO.TargetType.SOFTWARE_INSTANCE.getType() + ", " +
			"   ?, " +
			"   comp.hostname, " +
			"   c.name " + concat() + " ' ' " + concat() + " c.release, " +
			SQL_TRUNCATED_PATH + ", " +
			"   CASE" +
			"	  WHEN r.name IS NULL THEN NULL" +
			"	  ELSE r.name " + concat() + " ' ' " + concat() + " r.release" +
			"   END, " +
			"   bun.name, " +	
			"   b.metric_id, " +
			"   NULL, " +
			"   NULL " +
			" FROM " +
			"	adm.prod_inv pi " +
			" JOIN " +
				TABLE_NAME_PLACEHOLDER + " tmp " +
			" ON " +
				"tmp.id = pi.id " +
			" JOIN " +
			"	ibm.computer_hw comp " +
			"  ON " +
		    "	comp.computer_id = pi.computer_id " +
			" JOIN " +		
				"sam.software_components c " +
			" ON " +
				"pi.component_id = c.id " +
			" JOIN " +
				"ibm.bundles_v bun " +
			" ON " +
				"bun.id = pi.bundle_id " +
			" AND " +
		        "bun.id <> 0 " +
			" LEFT JOIN " +
				"adm.branch b " +
			" ON " +
				"b.id = pi.branch_id " +
			" LEFT JOIN " +
				"sam.software_title_releases r " +
			" ON " +
				"b.release_id = r.id " +
			" LEFT JOIN " +
				"adm.paths fp " +
			" ON " +
				"pi.path_id = fp.id " +
			" WHERE " +
				"c.is_ibm = 1 " +
			" GROUP BY " +
	            "   comp.hostname, " +
	            "   c.name, " +
	            "   c.release, " +
	            "   fp.path, " +
	            "   bun.name, " +
	            "   b.metric_id, " +
	            "   r.name, " +
	            "   r.release ";
	
	/**
	 * Writes action type 4, or 43 when unconfirm is true, for the instances selected in the given
	 * session.
	 */
	public void updateAuditTrailForConfirm(long sessionKey, long userId, boolean unconfirm) throws SlmException {
		String methodName = "updateAuditTrailForConfirm(long sessionKey, long userId, boolean unconfirm)";
		LT.enter(CLASS_NAME, methodName);
		
		Integer  type = 4;
		if(unconfirm) {
			 type = 43;
		}
		
		update(SQL_UPDATE_AUDIT_TRAIL_FOR_CONFIRM, userId, type, sessionKey);
		
		LT.exit(CLASS_NAME, methodName);
	}
	
	/**
	 * Uses the same action types as the session-key overload, but reads ids from the named table
	 * and binds 1 (or 0 when unconfirming) to pi.status <> ?. Example: with unconfirm false,
	 * instances whose status is already 1 are not logged.
	 */
	public void updateAuditTrailForConfirm(String tableName, long userId, boolean unconfirm) throws SlmException {
		String methodName = "updateAuditTrailForConfirm(String tableName, long userId, boolean unconfirm)";
		LT.enter(CLASS_NAME, methodName);
		
		Integer type = 4;
		Integer confirm = 1;
	
		if(unconfirm){
			type = 43;
			confirm = 0;
		}
		
		// replaceAll reads the placeholder as a regular expression; its % signs and letters have
		// no special meaning there, so it matches literally.
		String sql = SQL_UPDATE_AUDIT_TRAIL_FOR_CONFIRM_WITH_TMP_TABLE.replaceAll(
			TABLE_NAME_PLACEHOLDER, tableName
		);
		
		update(
			sql, 
			userId, type,
			confirm
		);
		
		LT.exit(CLASS_NAME, methodName);
	}
	
	/**
	 * The unconfirm flag is bound last, to pi.status = ?, after user id, action type and session
	 * key. The exclude flag matters only when confirming, because it picks the optional condition.
	 */
	public void updateAuditTrailForConfirmOfExcluded(
		long sessionKey, long userId, boolean exclude, boolean unconfirm
	) throws SlmException {
		String methodName = "updateAuditTrailForConfirmOfExcluded";
		LT.enter(CLASS_NAME, methodName);
		Integer type = 4;
		String sql = SQL_UPDATE_AUDIT_TRAIL_FOR_CONFIRM_OF_EXCLUDED;
		String optionalPart = "";
		
		if(unconfirm){
			type = 43;
		}
		else {
			// Example: exclude true yields "et.release_id IS  NULL OR", which keeps instances with
			// no computer exclusion for the release. exclude false yields "et.release_id IS NOT
			// NULL OR", which keeps excluded ones. The doubled space is ignored by SQL.
			optionalPart = "et.release_id IS " + (exclude ? "" : "NOT") + " NULL OR";
		}
		
		// With the empty string used when unconfirming, the group becomes ( pi.status = ?), so
		// only the status test filters.
		sql = sql.replaceAll(OPTIONAL_PART_PLACEHOLDER, optionalPart);
		
		update(
			sql, userId, type,
			sessionKey, unconfirm
		);

		LT.exit(CLASS_NAME, methodName);
	}

	/**
	 * Same pattern as the excluded case, applied to the suppressed flag. When confirming, suppress
	 * true adds "tmp.suppressed = 0 OR" and suppress false adds "tmp.suppressed = 1 OR". In both
	 * cases, rows whose status equals the bound unconfirm value are also kept.
	 */
	public void updateAuditTrailForConfirmOfSuppressed(
		long sessionKey, long userId, boolean suppress, boolean unconfirm
	) throws SlmException {
		String methodName = "updateAuditTrailForConfirmOfSuppressed";
		LT.enter(CLASS_NAME, methodName);
		Integer type = 4;
		String optionalPart = "";
		
		if (unconfirm) {
			type = 43;
		}
		else {
			optionalPart = "tmp.suppressed = " + (suppress ? "0" : "1") + " OR";
		}
		
		// The placeholder must be filled before update runs; otherwise the literal marker text
		// would reach the database inside the WHERE clause.
		String sql = SQL_UPDATE_AUDIT_TRAIL_FOR_CONFIRM_OF_SUPPRESSED;
		sql = sql.replaceAll(OPTIONAL_PART_PLACEHOLDER, optionalPart);
		
		update(
			sql, userId, type,
			sessionKey, unconfirm
		);
		
		LT.exit(CLASS_NAME, methodName);
	}
	
	/**
	 * Writes nothing when unconfirm is true. Otherwise it logs action type 4 for session instances
	 * whose branch matches the given release, metric and charge flag.
	 */
	public void updateAuditTrailForConfirmOfShared(
			long sessionKey, 
			long userId, 
			boolean unconfirm,
			long releaseId,
			Short metricId,
			boolean charged) throws SlmException {
		String methodName = "updateAuditTrailForConfirmOfShared";
		LT.enter(CLASS_NAME, methodName);
		Integer type = 4;
		
		if(unconfirm){
			type = 43;
		}
		// Only the confirming path inserts rows; binding follows the six markers: user id, type,
		// session key, release, metric, charge flag.
		if(!unconfirm){
			update(SQL_UPDATE_AUDIT_TRAIL_FOR_CONFIRM_OF_SHARED,
					userId, type,
					sessionKey, releaseId,
					metricId, charged);				
		}
		LT.exit(CLASS_NAME, methodName);
	}
	
	/**
	 * Logs action type 5 for session instances on branches with the given release, metric and
	 * charge flag, binding values in the order of the statement's six markers.
	 */
	public void updateAuditTrailForShare(
			long sessionKey, 
			long userId, 
			long releaseId,
			Short metricId,
			boolean charged) throws SlmException {
		String methodName = "updateAuditTrailForShare";
		LT.enter(CLASS_NAME, methodName);

		update(SQL_UPDATE_AUDIT_TRAIL_FOR_SHARE,
				userId, Integer.valueOf(5),
				sessionKey, releaseId, 
				metricId, charged);

		LT.exit(CLASS_NAME, methodName);
	}
	
	/**
	 * Uses action type 2, with the caller's comment stored in param3.
	 */
	public void updateAuditTrailForExclude(long userId, String subquery, String comment) throws SlmException {
		String methodName = "updateAuditTrailForExclude";
		LT.enter(CLASS_NAME, methodName);
		
		updateAuditTrailForExclude(2, userId, subquery, comment);
		
		LT.exit(CLASS_NAME, methodName);
	}
	
	/**
	 * Runs the same statement as exclude, with action type 3 and a NULL comment in param3.
	 */
	public void updateAuditTrailForInclude(long userId, String subquery) throws SlmException {
		String methodName = "updateAuditTrailForInclude";
		LT.enter(CLASS_NAME, methodName);
		
		updateAuditTrailForExclude(3, userId, subquery, null);
		
		LT.exit(CLASS_NAME, methodName);
	}

	/**
	 * Shared by the exclude and include entry points. The subquery text is inserted verbatim and
	 * then user id, type and comment are bound positionally, so the text must carry no ? markers
	 * of its own or the bound values would shift.
	 */
	private void updateAuditTrailForExclude(int type, long userId, String subquery, String comment) throws SlmException {		
		String sql = SQL_UPDATE_AUDIT_TRAIL_FOR_EXCLUDE;
		
		sql = sql.replaceAll(TABLE_NAME_PLACEHOLDER, subquery);

		update(sql, userId, type, comment);
	}
	
	/**
	 * Uses action type 44. The comment fills the param4 marker and the session key binds after it.
	 */
	public void updateAuditTrailForSuppress(long sessionKey, long userId, String comment) throws SlmException {
		String methodName = "updateAuditTrailForSuppress";
		LT.enter(CLASS_NAME, methodName);

		update(SQL_UPDATE_AUDIT_TRAIL_FOR_SUPPRESS, 
				userId, Integer.valueOf(44), comment, sessionKey);

		LT.exit(CLASS_NAME, methodName);		
	}
	
	/**
	 * Uses action type 45. NULL fills the param4 marker so that the session key still binds in
	 * fourth position.
	 */
	public void updateAuditTrailForUnsuppress(long sessionKey, long userId) throws SlmException {
		String methodName = "updateAuditTrailForUnsuppress";
		LT.enter(CLASS_NAME, methodName);

		update(SQL_UPDATE_AUDIT_TRAIL_FOR_UNSUPPRESS, 
					userId, Integer.valueOf(45), null, sessionKey);
		
		LT.exit(CLASS_NAME, methodName);		
	}
	
	/**
	 * Uses action type 47. bundleId is passed twice because both the bundle-detail filter and the
	 * bundle-name join take a marker.
	 */
	public void updateAuditTrailForAssignToFlexpoint(
		String tableName,			
		long userId, 
		long bundleId
	) throws SlmException {
		String methodName = "updateAuditTrailForAssignToFlexpoint";
		LT.enter(CLASS_NAME, methodName);
 
		// String.replace substitutes the table name literally, with no regular-expression handling
		// of either argument.
		update(
			SQL_UPDATE_AUDIT_TRAIL_FOR_ASSIGN_TO_FLEXPOINT_BUNDLE.replace(
				TABLE_NAME_PLACEHOLDER, tableName),
				userId, Integer.valueOf(47), bundleId,bundleId			
		);

		LT.exit(CLASS_NAME, methodName);
	}
	
	/**
	 * Uses action type 48 for the instances listed in the named table. Because the bundle comes
	 * from pi.bundle_id and id 0 is skipped, rows already in bundle 0 are not logged.
	 */
	public void updateAuditTrailForUnssignFromFlexpoint(
		String tableName,
		long userId
	) throws SlmException {
		String methodName = "updateAuditTrailForUnssignFromFlexpoint";
		LT.enter(CLASS_NAME, methodName);
 
		update(
			SQL_UPDATE_AUDIT_TRAIL_FOR_UNASSIGN_FROM_FLEXPOINT_BUNDLE
					.replace(TABLE_NAME_PLACEHOLDER, tableName),
				userId, Integer.valueOf(48)
		);

		LT.exit(CLASS_NAME, methodName);
	}
	
	/**
	 * Also writes action type 48, but selects instances through the session set rather than a
	 * named table. Only the session key is bound after user id and type.
	 */
	public void updateAuditTrailForUnassignFromFlexpontOfSuppressed(long sessionKey, long userId) throws SlmException {
		String methodName = "updateAuditTrailForUnassignFromFlexpontOfSuppressed";
		LT.enter(CLASS_NAME, methodName);
		
		Integer type = 48;
		update(
			SQL_UPDATE_AUDIT_TRAIL_FOR_UNASSIGN_FROM_FLEXPOINT_OF_SUPPRESSED,
			userId, type, 
			sessionKey			
		);
		
		LT.exit(CLASS_NAME, methodName);
	}
	
}
