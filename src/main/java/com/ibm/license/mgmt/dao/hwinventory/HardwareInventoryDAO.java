/*
 * Rebuilds and reads a hardware inventory table whose rows pair each agent from computer_hw with
 * its node, current virtual machine, virtualization ancestors, cluster and current measures.
 * refreshHardwareInventoryTable truncates the table and refills it from one large SQL query. On
 * DB2 the query runs inline; on other databases it goes through a view that is recreated on every
 * refresh. The refresh then reclassifies Solaris global-zone agents as physical and refreshes
 * statistics. getProcessors reads rows not flagged deleted into ProcessorsVO objects, with
 * optional paging. getAgentHealthStatus counts agents per status for a computer group and caches
 * the counts in static maps, which every refresh marks stale.
 */
package com.ibm.license.mgmt.dao.hwinventory;

import com.ibm.ilmt.common.util.constants.Platform;
import com.ibm.ilmt.common.util.constants.ProcessorTypeValues;
import com.ibm.ilmt.core.dao.constants.Metric;
import com.ibm.ilmt.core.dao.constants.PublicCloudType;
import com.ibm.ilmt.core.dao.constants.VMType;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.FilterHelper;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBTransformUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.aggregation.ComputerType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.FiltersContainer;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All SQL text is assembled once, when the class is initialized, using inherited static helpers
 * such as isDB2, cast, dateTimeDiff, currentUTCTimestamp, currentUTCDate, truncateTable and the
 * withUr and semicolon helpers. The database dialect chosen by isDB2() is therefore fixed at class
 * load.
 */
public class HardwareInventoryDAO extends DAO {

    static final String COPYRIGHT = Copyright.COPYRIGHT;

    public static final String CLASSNAME = HardwareInventoryDAO.class.getName();

    /**
     * Status codes written into the status column. The populate query picks 1 to 5 per agent.
     * STATUS_OUTDATED_SCAN is produced only by the health-status query, from a separate
     * outdated_capacity_scan flag. getAgentHealthStatus reports all six codes.
     */
    public static final int STATUS_OK = 1;
    public static final int STATUS_MISSING_SCAN = 2;
    public static final int STATUS_MISSING_HOST_SCAN = 3;
    public static final int STATUS_MISSING_VM_MANAGER = 4;
    public static final int STATUS_OLD_VM_MANAGER_DATA = 5;
    public static final int STATUS_OUTDATED_SCAN = 10;

    /**
     * Name of the hardware inventory table
     */
    protected static final String HARDWARE_INVENTORY_TABLE = " adm.current_hardware_inventory ";

    /**
     * Placeholder in the POPULATE_HARDWARE_INVENTORY_TABLE string that is replaced before executing the insert, either
     * with the select from the view or with the query choosing the data (query on DB2, view otherwise).
     */
    private static final String VIEW_OR_QUERY = "%VIEW_OR_QUERY%";

    /** Constant used for replacing the %UNAVAIL_PVU_PER_CORE_PLACEHOLDER% in the queries */
    private static final String UNAVAIL_PVU_PER_CORE_PLACEHOLDER = "%UNAVAIL_PVU_PER_CORE_PLACEHOLDER%";

    /** Constant used for replacing the %NOTIFICATION_DETACHMENT_PERIOD_PLACEHOLDER% in the queries */
    private static final String NOTIFICATION_DETACHMENT_PERIOD_PLACEHOLDER = "%NOTIFICATION_DETACHMENT_PERIOD_PLACEHOLDER%";

    /**
     * The list of columns in the hardware inventory table. Contains hardware information (e.g. server name, serial number,
     * server model, vendor, server type, platform), the Agent ID , the status of the machine, the computer type,
     * processor information (from generic - processor brand string to specific - processor model), the number of processors and
     * logical processors, hostname and IP address, the system model.
     */
    private static final String PROCESSORS_ALL =
            " server_name, server_serial_number, server_vendor, server_model, server_type, platform, "
                    + " agent_id, status, computer_type, processor_brand_string, processor_type, processor_brand, processor_vendor, processor_model, pvu, default_pvu, "
                    + " no_processors_srv, no_logical_processors_agt, "
                    + " no_processors_agt, hostname, ip, system_model, entitlement, is_capped, is_shared_type, online_vp_count, node_total_processors, no_processors_shared_pool, no_processors_pshared_pool, server_id, "
                    + " deleted, "
                    + " cluster_name, "
                    + " cluster_cores_count, "
                    + " shared_pool_id";

    /**
     * Similar to the PROCESSORS_ALL but with the number of agent processors and the entitlement divided by their metric ratios.
     */
    private static final String PROCESSORS_ALL_CONVERTED =
            " server_name, server_serial_number, server_vendor, server_model, server_type, platform, "
                    + " agent_id, status, computer_type, processor_brand_string, processor_type, processor_brand, processor_vendor, processor_model, pvu, default_pvu, "
                    + " no_processors_srv, no_logical_processors_agt, "
                    + " cast(cast(no_processors_agt as decimal(15,2)) /  "
                    + Metric.TOTAL_CORES.getRATIO()
                    + " as decimal(15,2)) as no_processors_agt, hostname, ip, system_model, cast(cast(entitlement as decimal(15,2)) /  "
                    + Metric.ENTITLEMENT.getRATIO()
                    + " as decimal(15,2)) as entitlement, is_capped, is_shared_type, online_vp_count, node_total_processors, no_processors_shared_pool, no_processors_pshared_pool, server_id, "
                    + " deleted, "
                    + " cluster_name, "
                    + " cluster_cores_count, "
                    + " shared_pool_id";

    /** constant describing that the PVU for this combination of server model to brand model to model does exist in the IBM table */
    public final static int IProcessorService_DEFAULT_PVU_NO = 0;

    /**
     * constant describing that the PVU for this combination of server model to brand model to model does not exist in the
     * IBM table
     */
    public final static int IProcessorService_DEFAULT_PVU_YES = 1;

    /**
     * Copies all the data from the hardware inventory generating query into a pre-existing table. It requires
     * a POPULATE_HARDWARE_INVENTORY_TABLE_QUERY formatted as query (VIEW_OR_QUERY_PLACEHOLDER is replaced by the query).
     */
    private static final String POPULATE_HARDWARE_INVENTORY_TABLE =
            " insert into "
                    + HARDWARE_INVENTORY_TABLE
                    + " ("
                    + PROCESSORS_ALL
                    + " ) "
                    + VIEW_OR_QUERY;

    /**
     * Used only on non-DB2 databases: on every refresh the view is dropped, recreated with the
     * placeholder values filled in, and then selected from.
     */
    private static final String HARDWARE_INVENTORY_TABLE_VIEW_NAME = "adm.current_hardware_inventory_view";

    /**
     * Builds an OR of (alias.hardware_manufacturer = 'vendor' and alias.hardware_type = 'name')
     * terms, one per PublicCloudType value, in enum order. For two values A/X and B/Y and the
     * alias chre, it yields (chre.hardware_manufacturer = 'A' and chre.hardware_type = 'X') or
     * (chre.hardware_manufacturer = 'B' and chre.hardware_type = 'Y'). Vendor and name are
     * inserted verbatim between single quotes.
     */
    public static String buildPublicCloudWhenPart(final String nodeTableAlias) {

        StringBuilder b = new StringBuilder();
        // first suppresses the separator before the first term, so ' or ' appears only between
        // terms.
        boolean first = true;

        for (PublicCloudType type : PublicCloudType.values()) {
            if (!first) {
                b.append(" or ");
            }
            b.append("(");
            b.append(nodeTableAlias);
            b.append(".hardware_manufacturer = '");
            b.append(type.getVendor());
            b.append("' and ");
            b.append(nodeTableAlias);
            b.append(".hardware_type = '");
            b.append(type.getName());
            b.append("'");
            b.append(")");
            first = false;

        }
        return b.toString();
    }

    /**
     * CASE fragment for the computer_type column, spliced in for %QUERY_PLACEHOLDER_0%. Branches
     * are tested in order. A public-cloud vendor/type match on the node, or a processor type whose
     * brand_int_value contains 'Public Cloud', wins. Otherwise an agent VM with a parent, or with
     * a layer name like 'TLM_%', is virtual. Otherwise any agent VM makes the row physical. With
     * no VM the CASE yields null. The fragment ends with a comma because the next select column
     * follows it directly.
     */
    private static final String COMPUTER_TYPE_PART =
            "			case " + " 			when ( "+ buildPublicCloudWhenPart("chre") +" ) " + " or pt.brand_int_value like " + "'%Public Cloud%'"
                    + "				then " + ComputerType.PUBLIC_CLOUD.getId() + "           " + "	when vm.vm_parent_id is not null"
                    + " " + "or vm.layer_name like 'TLM_%' " + "				then "
                    + ComputerType.VIRTUAL.getId() + " " + "			when vm.id is not null "
                    + "					then " + ComputerType.PHYSICAL.getId() + "			end as computer_type, ";

    /**
     * Query for generating the Hardware Inventory table data. To be used
     * either to populate the table, either to create a view for the hw inventory data.
     */
    private static final String POPULATE_HARDWARE_INVENTORY_TABLE_QUERY =
            // ----------------------------------------- temp_vm
            " with temp_vm as ("
                    + "		select id, node_id, row_number() over(partition by node_id order by depth) as depth "
                    + "		from ibm.vm " + " " + " " +

                    // ----------------------------------------- temp_charged
                    " ), temp_charged(id, tag, name, platform, hardware_manufacturer, hardware_model, hardware_type, type_id,"
                    + " isx86) as " + " ( " + "	 		select distinct id, "
                    + " 			 tag, "
                    + "			 name, "
                    + " 			 platform, "
                    + " 			 hardware_manufacturer, "
                    + " 			 hardware_model, "
                    + " 			 hardware_type, "
                    + " 			 type_id, "
                    + " 			 case when platform in ( "+Platform.getX86PlatformsCommaDellimited()+ ") then 1 "
                    + " 			else 0 "
                    + " 			end as isx86 "
                    + " 	 	from ibm.node " + " " + " ),"

                    // ----------------------------------------- temp_hostnames
                    + " temp_hostnames(computer_id, hostname, ip, node_id, deleted, last_managed_update, is_solaris) as "
                    + "       (       select computer_id, hostname, ip, node_id, deleted, last_managed_update, "
                    + "       case when os_name like 'Solaris%' then 1 else 0 end as is_solaris "
                    + "       from ibm.computer_hw "
                    + "       where lower(os_full_name) not like '%mac%' or os_full_name is null " + " ),"

                    // ---------------------------------------------------------------------
                    // complete_topology is used in virtshared and phishared tables created in the query below
                    // (no_processors_shared_pool,no_processors_pshared_pool columns)
                    // ---------------------------------------------------------------------
                    + " complete_topology (id, vm_parent_id, type, agent_id, layer_name)  as "
                    + " (  "
                    + "	 	select v.id, v.vm_parent_id, v.type, rel.agent_id as agent_id, v.layer_name "
                    + "		from ibm.vm v  "
                    + "		join ibm.agt_vm_rel rel on v.id = rel.vm_id and rel.end_time = " + DBUtility.printMaxTimestamp()
                    + " " + " 		union all  "
                    + "		select s.id, s.vm_parent_id, s.type, t.agent_id, s.layer_name "
                    + "		from complete_topology t, ibm.vm s where s.id = t.vm_parent_id  )" + " " + " select "
                    + PROCESSORS_ALL + " from"

                    + "	(" + " select comphw.computer_id as agent_id, " + "			case "
                    + "				when comphw.node_id is null or comphw.node_id = 0 or chre.id is null "
                    + "      	then " + STATUS_MISSING_SCAN
                    + "       	when vm.id is null "
                    + "       	then " + STATUS_MISSING_HOST_SCAN
                    + "       	when chre.name like 'TLM_VM_%' "
                    + "       	then " + STATUS_MISSING_VM_MANAGER
                    + "       	when chre.name like 'TLM_%'"
                    + "       	then " + STATUS_MISSING_HOST_SCAN
                    + "       	when (comphw.last_managed_update is not null and "
                    + "       			vm_temp.id <> avr.vm_id and "
                    + dateTimeDiff("comphw.last_managed_update",
                            "+" + NOTIFICATION_DETACHMENT_PERIOD_PLACEHOLDER + "",
                            DBTransformUtility.DateDiffType.DAY) + " < " + currentUTCTimestamp() + ") "
                    + "       			then " + STATUS_OLD_VM_MANAGER_DATA
                    + "       	else " + STATUS_OK
                    + "       	end as status, "
                    + "           chre.tag as server_name, "
                    + "           chre.name as server_serial_number, "
                    + "           chre.hardware_manufacturer as server_vendor, "
                    + "           chre.hardware_model as server_model, "
                    + "           chre.hardware_type as server_type, "
                    + "           chre.platform as platform, "
                    + "           chre.id as server_id, "
                    // replaced at runtime with the computer type part
                    + "%QUERY_PLACEHOLDER_0%"
                    + "           mpbs.qualifier as processor_brand_string, "
                    + "			case when pt.id <> 1"
                    + " then pt.type_disp_value "
                    + "				else case when mo.qualifier is null then '"
                    + "One Core"
                    + "' "
                    + "					else adm.format_ptype(qual.ptype) end" + "				end as processor_type,"
                    + "			case when pt.id <> 1"
                    + " then pt.brand_disp_value "
                    + "				else case when mo.qualifier is null then '"
                    + "Other"
                    + "' "
                    + "					else qual.brand end " + "				end as processor_brand,"
                    + "			case when pt.id <> 1"
                    + " then pt.vendor_disp_value "
                    + "				else case when mo.qualifier is null then '"
                    + "Other"
                    + "' "
                    + "					else qual.vendor end " + "				end as processor_vendor,"
                    + "			case when pt.id <> 1"
                    + " then pt.model_disp_value "
                    + "				else case when mo.qualifier is null then '"
                    + "All"
                    + "' "
                    + "					else qual.model end " + "				end as processor_model,"
                    + "			case when pvu.value_units is null then "
                    + UNAVAIL_PVU_PER_CORE_PLACEHOLDER
                    + " 				else pvu.value_units end as pvu,"
                    + "			case when pt.id is null or pt.id = 1 then "
                    + IProcessorService_DEFAULT_PVU_YES
                    + " 				else "
                    + IProcessorService_DEFAULT_PVU_NO
                    + " end as default_pvu,"

                    // Computer measures
                    + "			case when (chre.isx86 = 1 and comphw.is_solaris = 0 and vm.layer_name like '"
                    + "TLM_VM_"
                    + "%' and ml.quantity is not null) "
                    + "				then "
                    + "					ml.quantity / "
                    + Metric.LOGICAL_PROCESSORS.getRATIO()
                    + " "
                    + "				else "
                    + "					case when muc.quantity is null "
                    + "						then (case when m.quantity is null then 0 else  m.quantity / "
                    + Metric.TOTAL_CORES.getRATIO()
                    + " end) "
                    + "						else  muc.quantity / "
                    + Metric.UNLIMITED_CORES.getRATIO()
                    + " "
                    + "				end    "
                    + "		end as no_processors_srv, "
                    + "case when ml.quantity is null and mv.quantity is null then 	0 else "
                    + "	case when ml.quantity is null then mv.quantity / "
                    + Metric.TOTAL_CORES.getRATIO()
                    + "	else ml.quantity / "
                    + Metric.LOGICAL_PROCESSORS.getRATIO()
                    + "	end end AS no_logical_processors_agt, "
                    + "			case when (chre.isx86 = 1 and comphw.is_solaris = 0) "
                    + "				then "
                    + "					case when (vm.layer_name like '"
                    + "TLM_VM_"
                    + "%' and ml.quantity is not null) then" + "						ml.quantity " + "					else "
                    + "						case when vm_temp.id = avr.vm_id then"
                    + "							case when ml.quantity is null then"
                    + "								case when mv.quantity is null then"
                    + "									0"
                    + "								else"
                    + "									mv.quantity"
                    + "								end"
                    + "							else"
                    + "								case when mv.quantity is null then"
                    + "									ml.quantity"
                    + "								else"
                    + "									case when ml.quantity > mv.quantity then "
                    + "										mv.quantity"
                    + "									else"
                    + "										ml.quantity"
                    + "									end"
                    + "								end"
                    + "							end"
                    + "						else"
                    + "							case when ml.quantity is not null then "
                    + "								ml.quantity          "
                    + "							else          "
                    + "								case when mv.quantity is not null then          "
                    + "									mv.quantity          "
                    + "								else          "
                    + "									0           "
                    + "								end           "
                    + "							end           "
                    + "						end "
                    + "					end          "
                    + "			else  "
                    + "				case when mv.quantity is null "
                    + "				then  "
                    + "					( case when m.quantity is null then 0 else  m.quantity end) "
                    + "				else  mv.quantity  "
                    + "				end  "
                    + "			end "
                    + "			as no_processors_agt, "
                    + "			virtshared.quantity / "
                    + Metric.TOTAL_CORES.getRATIO()
                    + " as no_processors_shared_pool, "
                    + "			phishared.quantity / "
                    + Metric.TOTAL_CORES.getRATIO()
                    + " as no_processors_pshared_pool, "
                    + "			mentitle.quantity as entitlement, "
                    + "			mvpcount.quantity / "
                    + Metric.ONLINE_VP_COUNT.getRATIO()
                    + " as online_vp_count, "
                    + "			msocs.quantity / "
                    + Metric.TOTAL_PROCESSORS.getRATIO()
                    + " as node_total_processors, "
                    + "			case when miscap.quantity is null "
                    + " 			 	then 2 "
                    + " 			 else miscap.quantity "
                    + " 			 end as is_capped, "
                    + "			case when misshare.quantity is null "
                    + "				then 2 "
                    + " 			 else misshare.quantity "
                    + " 			 end as is_shared_type, "
                    + " 		comphw.hostname as hostname, "
                    + "			comphw.ip as ip, "
                    + "			case when msm.qualifier is null "
                    + "				then case when chre.hardware_model is null then '' else chre.hardware_model end "
                    + " 			 else  msm.qualifier "
                    + " 			 end as system_model, "
                    + "			comphw.deleted, " + "			clust.name as cluster_name , "
                    + "			clust.cores_count as cluster_cores_count, "
                    + "           t1.layer_name as shared_pool_id " + "       from temp_hostnames comphw "
                    + "          	left outer join temp_charged chre on "
                    + "               comphw.node_id = chre.id "
                    + "          	left outer join ibm.node_clust_rel ncr on "
                    + "               ncr.node_id = chre.id and ncr.end_time = " + DBUtility.printMaxTimestamp()
                    + "          	left outer join ibm.cluster clust on "
                    + "               clust.id = ncr.cluster_id "
                    + "          	left outer join ibm.agt_vm_rel avr on "
                    + "               comphw.computer_id = avr.agent_id "
                    + "          		and " + cast("avr.end_time", "date") + " = " + DBUtility.printMaxTimestamp()
                    + "          	left outer join ibm.vm vm on "
                    + "               vm.id = avr.vm_id " + " " + "           left outer join ibm.server_coretype_rel_current scr on "
                    + "               scr.node_id = comphw.node_id "

                    + "			left outer join temp_vm vm_temp on "
                    + "				chre.id = vm_temp.node_id " + "				and vm_temp.depth = 1 " + "			left outer join ibm.measure m on "
                    + "				m.target_id = vm_temp.id " + "				and m.metric_id =   "
                    + Metric.TOTAL_CORES.getId() + "				and m.end_time = " + DBUtility.printMaxTimestamp() + "  "
                    + "			left outer join ibm.measure mv on   "
                    + "				mv.target_id = avr.vm_id " + "				and mv.metric_id = "
                    + Metric.TOTAL_CORES.getId() + "				and mv.end_time = " + DBUtility.printMaxTimestamp() + "  "
                    + "			left outer join ibm.measure ml on   "
                    + "				ml.target_id = avr.vm_id " + "				and ml.metric_id = "
                    + Metric.LOGICAL_PROCESSORS.getId() + "				and ml.end_time = " + DBUtility.printMaxTimestamp()
                    + "  "
                    + "			left outer join ibm.measure mo on   "
                    + "				mo.target_id = vm_temp.id " + "				and mo.metric_id = "
                    + Metric.PROCESSOR_TYPE.getId() + "				and mo.end_time = " + DBUtility.printMaxTimestamp() + "  "

                    + "			left outer join ibm.measure msm on   "
                    + "				msm.target_id = vm_temp.id " + "				and msm.metric_id = "
                    + Metric.SYSTEM_MODEL.getId() + "				and msm.end_time = " + DBUtility.printMaxTimestamp() + "  "
                    + "			left outer join ibm.measure muc on   "
                    + "				muc.target_id = vm_temp.id " + "				and muc.metric_id = "
                    + Metric.UNLIMITED_CORES.getId() + "				and muc.end_time = " + DBUtility.printMaxTimestamp()
                    + "  " + "			left outer join ibm.measure mentitle on  "
                    + "				mentitle.target_id = avr.vm_id  "
                    + "				and mentitle.metric_id = " + Metric.ENTITLEMENT.getId()
                    + "				and mentitle.end_time = " + DBUtility.printMaxTimestamp() + "  "
                    + "			left outer join ibm.measure mvpcount on  "
                    + "				mvpcount.target_id = avr.vm_id  "
                    + "				and mvpcount.metric_id = " + Metric.ONLINE_VP_COUNT.getId()
                    + "				and mvpcount.end_time = " + DBUtility.printMaxTimestamp() + "  "
                    + "			left outer join ibm.measure msocs on  "
                    + "				msocs.target_id = vm_temp.id  " + "				and msocs.metric_id = "
                    + Metric.TOTAL_PROCESSORS.getId() + "				and msocs.end_time = "
                    + DBUtility.printMaxTimestamp() + "  "
                    + "			left outer join ibm.measure miscap on  "
                    + "				miscap.target_id = avr.vm_id  " + "				and miscap.metric_id = "
                    + Metric.IS_CAPPED.getId() + "				and miscap.end_time = " + DBUtility.printMaxTimestamp()
                    + "  " + "			left outer join ibm.measure mpbs on  "
                    + "				mpbs.target_id = vm_temp.id  "
                    + "				and mpbs.metric_id = " + Metric.PROCESSOR_BRAND_STRING.getId()
                    + "				and mpbs.end_time = " + DBUtility.printMaxTimestamp() + "  "
                    + "			left outer join ibm.measure misshare on  "
                    + "				misshare.target_id = avr.vm_id  "
                    + "				and misshare.metric_id = " + Metric.IS_SHARED_TYPE.getId()
                    + "				and misshare.end_time = " + DBUtility.printMaxTimestamp() + "  "
                    + "			left outer join complete_topology t1 on  "
                    + "				comphw.computer_id = t1.agent_id  "
                    + "				and t1.type = " + VMType.VIRTUAL_SHARED_POOL.getId() + "  "
                    + "			left outer join ibm.measure virtshared on  "
                    + "				t1.id = virtshared.target_id  "
                    + "				and virtshared.metric_id = " + Metric.TOTAL_CORES.getId()
                    + "				and virtshared.end_time = " + DBUtility.printMaxTimestamp() + "  "
                    + "			left outer join complete_topology t2 on  "
                    + "				comphw.computer_id = t2.agent_id  " + "				and t2.type = "
                    + VMType.SHARED_POOL.getId() + "  "
                    + "			left outer join ibm.measure phishared on  "
                    + "				t2.id = phishared.target_id  "
                    + "				and phishared.metric_id = " + Metric.TOTAL_CORES.getId()
                    + "				and phishared.end_time = " + DBUtility.printMaxTimestamp()
                    + "  "

                    // Processor name, vendor, etc
                    + "			left outer join "
                    + (isDB2() ? " table (adm.split_qualifier(mo.qualifier,chr(7))) qual ON 1=1 "
                            : " adm.split_qualifier() qual ON qual.id=mo.id ")
                    + " 			left outer join ibm.processor_type pt on  "
                    + "				scr.processor_type_id = pt.id   "
                    + "			left outer join ibm.vut pvu on   "
                    + "				pvu.processor_type_id = scr.processor_type_id " + " 				and pvu.start_date <= "
                    + currentUTCDate() + "				and pvu.end_date > " + currentUTCDate()
                    + ") as processors ";

    /**
     * Runs after the insert and sets computer_type to the physical id for some agents. These are
     * agents whose current VM (agent-VM relation whose end_time equals the maximum timestamp) is a
     * 'global' layer at depth 1. Also included are 'global' layers at depth 2 whose parent and
     * grandparent have the same layer name. Rows that do not match keep the type chosen by the
     * CASE fragment.
     */
    private static final String IDENTIFY_SOLARIS_BARE_METAL_MACHINES_QUERY =
            " merge into "
                    + HARDWARE_INVENTORY_TABLE
                    + " chi "
                    + " using ( "
                    + "	select ch.computer_id as agent_id"
                    + "	from ibm.computer_hw ch    left join ibm.agt_vm_rel avr    "
                    + "	on ch.computer_id = avr.agent_id        and "
                    + cast("avr.end_time", "date") + " = " + DBUtility.printMaxTimestamp() + " " + "	left join ibm.vm vm on avr.vm_id = vm.id "
                    + "	left join ibm.vm parent on vm.vm_parent_id = parent.id "
                    + "	left join ibm.vm root on parent.vm_parent_id = root.id "
                    + "	where "
                    + "		(vm.depth = 2 and vm.layer_name = " + "'global'"
                    + " and parent.layer_name = root.layer_name)"
                    + "		or (vm.depth = 1 and vm.layer_name = " + "'global'"
                    + ") ) as tmp "
                    + " on tmp.agent_id = chi.agent_id"
                    + " when matched then update set chi.computer_type = " + ComputerType.PHYSICAL.getId() + semicolonForMSSQL();

    /**
     * Create the view for hardware inventory (used when the database is not DB2).
     */
    private static final String CREATE_HARDWARE_INVENTORY_TABLE_VIEW = " create view " + HARDWARE_INVENTORY_TABLE_VIEW_NAME
            + " as "
            + POPULATE_HARDWARE_INVENTORY_TABLE_QUERY;

    /** Select all data from the hardware inventory table view */
    private static final String POPULATE_HARDWARE_INVENTORY_TABLE_FROM_VIEW = " select * from "
            + HARDWARE_INVENTORY_TABLE_VIEW_NAME;

    /**
     * Reads the table back for getProcessors and skips rows flagged deleted.
     * PROCESSORS_ALL_CONVERTED divides no_processors_agt and entitlement by their metric ratios at
     * read time, keeping two decimals; the table itself stores them unscaled. FilterHelper builds
     * the final statement from this text, the WHERE keyword and the filters.
     */
    private static final String SQL_GET_PROCESSORS =
            "   select "
                    + PROCESSORS_ALL_CONVERTED
                    + "   from "
                    + HARDWARE_INVENTORY_TABLE
                    + "   as processors where deleted = 0 ";

    /**
     * Built once at class load; it clears every row before each repopulation.
     */
    private static final String SQL_CLEAR_HARDWARE_INVENTORY_TABLE = truncateTable(HARDWARE_INVENTORY_TABLE);

    /**
     * Rebuilds the hardware inventory table.
     * 
     * @throws SlmException
     */
    public void refreshHardwareInventoryTable() throws SlmException {
        // Uses the default computer-type CASE; the protected overload accepts a different
        // fragment.
        refreshHardwareInventoryTable(COMPUTER_TYPE_PART);
    }

    /**
     * Steps run in a fixed order, and most are committed on their own: read the detachment period,
     * truncate, lock, insert, reclassify Solaris machines, refresh statistics, then mark every
     * cached group's status counts stale. The truncate is committed before the insert, so a
     * failure during the insert leaves the table empty until the next refresh succeeds.
     * computerTypesPart must be a select-list fragment ending in 'as computer_type, ', because it
     * sits between server_id and processor_brand_string.
     */
    protected void refreshHardwareInventoryTable(String computerTypesPart) throws SlmException {

        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = getConnection();

            /* Before deleting the data it queries for the detachment notification period used in the
             * queries for populating the table */
            Integer detachementNotificationPeriodInDays =
                    SlmSystem.getInstance().getProperty("vmManagerDetachmentNotificationPeriod", 3);

            // The detachment period is read first, with 3 as the fallback value passed to
            // getProperty. Committing here ends any work pending on this connection before the
            // truncate runs.
            con.commit();

            /* Step 1: Clearing the hardware inventory table */

            stmt = con.prepareStatement(SQL_CLEAR_HARDWARE_INVENTORY_TABLE);
            stmt.executeUpdate();
            // The emptied table is committed before it is locked and refilled.
            con.commit();

            DBUtility.close(stmt);

            // Locks the emptied table in exclusive mode before the insert. The lock is taken after
            // the truncate's commit, so the clear itself does not run under this lock.
            DBUtility.lockTableTryMultipleTimes(con, HARDWARE_INVENTORY_TABLE, 3, true, DBUtility.LockMode.EXCLUSIVE);

            /* Step 2: Populate the Hardware Inventory Table (Insert the data from the view or query) */
            if (isDB2()) {

                // IN DB2 query is used directly
                stmt = con.prepareStatement(POPULATE_HARDWARE_INVENTORY_TABLE.replaceAll(VIEW_OR_QUERY,
                        POPULATE_HARDWARE_INVENTORY_TABLE_QUERY.replace(UNAVAIL_PVU_PER_CORE_PLACEHOLDER,
                                ProcessorTypeValues.UNK_PVU_PER_CORE.toString()).replace(
                                NOTIFICATION_DETACHMENT_PERIOD_PLACEHOLDER, detachementNotificationPeriodInDays.toString()).replace(
                                "%QUERY_PLACEHOLDER_" + 0 + "%", computerTypesPart)));
                // Runs an insert-select with the populate query inline. %VIEW_OR_QUERY% was
                // replaced by the query after its three placeholders were filled: the unknown
                // PVU-per-core value, the detachment period (3 becomes '+3', the day offset used
                // with last_managed_update in the status test) and the computer-type fragment.
                stmt.executeUpdate();

                DBUtility.close(stmt);
                // Commits the inserted rows before the Solaris reclassification step.
                con.commit();
            } else {
                // On other databases the query runs through a view. Any existing view is dropped
                // first, because creating a view fails when the name is already taken. Recreating
                // it on each refresh bakes in the current detachment period and unknown PVU value.
                if (DBUtility.checkViewExistence(HARDWARE_INVENTORY_TABLE_VIEW_NAME, con)) {
                    // If the view exists, drop it
                    stmt = con.prepareStatement("DROP VIEW " + HARDWARE_INVENTORY_TABLE_VIEW_NAME);
                    stmt.executeUpdate();
                    DBUtility.close(stmt);
                }

                // Create the view for mssql
                stmt =
                        con.prepareStatement(CREATE_HARDWARE_INVENTORY_TABLE_VIEW.replace(UNAVAIL_PVU_PER_CORE_PLACEHOLDER,
                                ProcessorTypeValues.UNK_PVU_PER_CORE.toString()).replace(
                                NOTIFICATION_DETACHMENT_PERIOD_PLACEHOLDER, detachementNotificationPeriodInDays.toString()).replace(
                                "%QUERY_PLACEHOLDER_" + 0 + "%", computerTypesPart));
                // The view text carries the same three placeholder replacements as the DB2 branch,
                // so both paths produce the same rows.
                stmt.executeUpdate();
                DBUtility.close(stmt);

                stmt =
                        con.prepareStatement(POPULATE_HARDWARE_INVENTORY_TABLE.replaceAll(VIEW_OR_QUERY,
                                POPULATE_HARDWARE_INVENTORY_TABLE_FROM_VIEW));
                // select * works here because the view selects exactly PROCESSORS_ALL, in the same
                // order as the insert's column list.
                stmt.executeUpdate();
                DBUtility.close(stmt);
                con.commit();

            }

            /* Step 3: update the computer_type for Solaris "bare-metal" computers */
            stmt = con.prepareStatement(IDENTIFY_SOLARIS_BARE_METAL_MACHINES_QUERY);
            // Must run after the insert, because the MERGE only updates rows that already exist in
            // the table.
            stmt.executeUpdate();
            con.commit();

            /* Run runstats on hardware inventory table to refresh the statistics */
            DBUtility.runRunstatsOnTable(con, HARDWARE_INVENTORY_TABLE);

            // Marks every group already in the cache as stale, so its counts are reloaded by the
            // next getAgentHealthStatus call that reports a successful import. Groups never
            // queried have no entry and are not added here.
            for (Map.Entry<Long, Boolean> e : refreshCurrentStatusesMapNeeded.entrySet()) {
                // replace only changes the value of an existing key, so calling it while iterating
                // the HashMap's entrySet does not change the map's structure.
                refreshCurrentStatusesMapNeeded.replace(e.getKey(), true);
            }

        } catch (SQLException sqle) {
            // SQL failures are rethrown as SlmException. Steps committed before the failure stay
            // committed.
            throw SqlUtility.sqlToSlmException(sqle);
        } finally {
            // Only the last statement is still open here; every earlier one was closed as its step
            // finished.
            DBUtility.close(stmt);
        }
    }

    /**
     * Binds the computer group id twice. The inner part right-joins memberships to sam.processors,
     * so every member is counted; members without a processors row get status 1. The inner group
     * by is on p.status, so null and 1 come out as separate rows, which the outer group by status
     * sums. Example: 5 members without a row plus 10 with status 1 give (1, 15). The union adds
     * exactly one row for status 10, counting members with outdated_capacity_scan = 1, even when
     * that count is 0.
     */
    private static final String SQL_GET_AGENT_HEALTH_STATUS =
            " select tmp.status, sum(tmp.computers) "
                    + " from "
                    + " ( "
                    + " 	select case when p.status is null then 1 else p.status end as status, count(g.computer_id) as computers "
                    + " from sam.processors p " + withUrMSSQL() + "	right join dbo.computer_group_memberships g " + withUrMSSQL()
                    + "	on g.computer_id = p.computer_id " + "	where g.computer_group_id = ? " + "	group by p.status "
                    + withUrDB2()
                    + " ) " + " as tmp " + " group by tmp.status "
                    // Add outdated capacity scans to the statuses
                    + " union all "
                    + " select "
                    + STATUS_OUTDATED_SCAN
                    + ", count(p.computer_id) from "
                    + " sam.computer_health_statuses "
                    + " p "
                    + withUrMSSQL()
                    + " join dbo.computer_group_memberships g "
                    + withUrMSSQL()
                    + " on g.computer_id = p.computer_id "
                    + " where g.computer_group_id = ? and outdated_capacity_scan = 1"
                    + withUrDB2();

    /**
     * Static, so shared by every instance: the per-group status counts last read from the
     * database, keyed by computer group id.
     */
    private static Map<Long, Map<Integer, Integer>> currentStatusesMap = new HashMap<>();
    /**
     * Per-group stale flag. Each table refresh sets it to true for every cached group, and a
     * successful re-query sets it back to false.
     */
    private static Map<Long, Boolean> refreshCurrentStatusesMapNeeded = new HashMap<>();

    /**
     * Obtains from DB and transforms the statuses of the agent in a single computer group. Returns the count of agents with
     * every status.
     * 
     * @param computerGroupId
     *            the computer group id for which the statuses of its agents are returned.
     * @return the count of agents for every status in a computer group.
     * @throws SlmException
     */
    public Map<Integer, Integer> getAgentHealthStatus(Boolean isLastImportSuccess, Long computerGroupId) throws SlmException {

        // Re-queries when no counts are cached for the group, or when the group is flagged stale
        // and the caller reports a successful last import. A stale group queried with
        // isLastImportSuccess false or null keeps returning its old counts. Example: after a
        // refresh, a call with true reloads group 7 and clears its flag; later calls then return
        // the cache until the next refresh. The null check keeps the unboxing of
        // isLastImportSuccess from failing.
        if (currentStatusesMap == null || currentStatusesMap.get(computerGroupId) == null ||
                (Boolean.TRUE.equals(refreshCurrentStatusesMapNeeded.get(computerGroupId)) &&
                        isLastImportSuccess != null && isLastImportSuccess == true)) {

            Connection con = null;
            PreparedStatement stmt = null;

            Map<Integer, Integer> result = new HashMap<>();

            try {
                con = getConnection();
                stmt = con.prepareStatement(SQL_GET_AGENT_HEALTH_STATUS);
                // Both markers take the same group id: the first belongs to the per-status part,
                // the second to the outdated-scan part.
                DBUtility.setOptLong(stmt, 1, computerGroupId);
                DBUtility.setOptLong(stmt, 2, computerGroupId);

                ResultSet rs = null;

                try {
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        // Each row maps a status code to its agent count. If two rows carry the
                        // same status, the later one overwrites the earlier.
                        result.put(DBUtility.getInteger(rs, 1), DBUtility.getInteger(rs, 2));
                    }
                } finally {
                    DBUtility.close(rs);
                }

                // The status codes this class defines, so callers always find all six keys even
                // when no agent has a given status.
                int[] statuses =
                        new int[] { STATUS_OK, STATUS_MISSING_HOST_SCAN, STATUS_MISSING_SCAN, STATUS_MISSING_VM_MANAGER,
                                STATUS_OLD_VM_MANAGER_DATA, STATUS_OUTDATED_SCAN };

                // If some of the statuses are missing, they are added to the result map with a 0 value
                for (int status : statuses) {
                    if (!result.containsKey(status)) {
                        // Example: rows (1, 40), (2, 3) and (10, 0) leave 3, 4 and 5 to be added
                        // with 0.
                        result.put(status, 0);
                    }
                }
                // Cleared only after the query succeeds. On an SQLException both the flag and the
                // cached counts stay as they were.
                refreshCurrentStatusesMapNeeded.put(computerGroupId, false);
            } catch (SQLException sqle) {
                throw SqlUtility.sqlToSlmException(sqle);
            } finally {
                DBUtility.close(stmt);
            }

            // The zero-filled map is cached even when the group has no members at all.
            currentStatusesMap.put(computerGroupId, result);
        }

        // Returns the cached map instance itself, so every hit for a group hands out the same
        // object.
        return currentStatusesMap.get(computerGroupId);
    }

    /**
     * Without filters every matching row is read. With filters the cursor is first moved with
     * absolute(rowStart), and at most rowCount rows follow. absolute(n) places the cursor on row n
     * and next() then moves to n+1, so rowStart acts as the number of rows skipped. Example:
     * rowStart 20 and rowCount 10 return rows 21 to 30, and rowStart 0 starts at row 1.
     */
    public List<ProcessorsVO> getProcessors(FiltersContainer filtering) throws SlmException {

        Connection con = null;
        PreparedStatement stmt = null;
        List<ProcessorsVO> processors = new ArrayList<>();

        try {
            con = getConnection();
            stmt = FilterHelper.createPreparedStatement(con, SQL_GET_PROCESSORS, "WHERE", filtering);
            ResultSet rs = null;

            try {
                rs = stmt.executeQuery();
                // Integer.MAX_VALUE stands for no limit when filtering is null.
                int rowCount = Integer.MAX_VALUE;
                if (filtering != null) {
                    rs.absolute(filtering.getRowStart());
                    rowCount = filtering.getRowCount();
                }

                int count = 0;

                // rs.next() is evaluated before the count test, so once rowCount rows have been
                // read the cursor moves one more row, which is discarded. A rowCount of 0 returns
                // nothing.
                while (rs.next() && count++ < rowCount) {
                    ProcessorsVO proc = setServerCoreTypeVOAttributes(rs);
                    processors.add(proc);
                }
            } finally {
                DBUtility.close(rs);
            }
        } catch (SQLException sqle) {
            throw SqlUtility.sqlToSlmException(sqle);
        } finally {
            DBUtility.close(stmt);
        }

        // The list is empty when no rows match or when rowStart lies past the last row.
        return processors;
    }

    /**
     * Reads columns strictly by position, following the 34-column order of
     * PROCESSORS_ALL_CONVERTED. Any change to that column list must be mirrored here, including
     * the positions that are skipped.
     */
    private ProcessorsVO setServerCoreTypeVOAttributes(ResultSet rs) throws SQLException {
        LT.enter(CLASSNAME, "setServerCoreTypeVOAttributes");
        // JDBC column positions start at 1.
        int index = 1;
        ProcessorsVO coreType = new ProcessorsVO();
        // serverName,
        // serverSerialNumber, serverVendor, serverModel,
        // serverType, platform, agentId, status, computerType,
        // processor_brand_string, processor_type, processor_brand, processor_vendor, processor_model, pvu, default_pvu,
        // noProcessorsSrv, logicalCPUCoresOnServer, noProcessorsAgt, hostname, ipAddress, systemModel,
        // entitlement, isCapped, isSharedType, onlineVPCount, nodeTotalProcessors, noProcessorsOnSharedPool,
        // noProcessorsOnPhysicalSharedPool, serverId, deleted, clusterName, clusterCores, sharedPoolId
        coreType.serverId = DBUtility.getOptString(rs, index++);
        coreType.serverSerialNumber = DBUtility.getOptString(rs, index++);
        coreType.serverVendor = DBUtility.getOptString(rs, index++);
        coreType.serverModel = DBUtility.getOptString(rs, index++);
        coreType.serverType = DBUtility.getOptString(rs, index++);
        coreType.platform = DBUtility.getOptString(rs, index++);

        // Position 7, agent_id, is not stored in the VO.
        index++;// ignored agentId
        coreType.status = DBUtility.getInteger(rs, index++);
        coreType.computerType = DBUtility.getInteger(rs, index++);
        coreType.processor_brand_string = DBUtility.getOptString(rs, index++);
        coreType.type = DBUtility.getOptString(rs, index++);
        coreType.brand = DBUtility.getOptString(rs, index++);
        coreType.vendor = DBUtility.getOptString(rs, index++);
        coreType.model = DBUtility.getOptString(rs, index++);
        // Holds the vut value valid on the current UTC date, or the unknown PVU-per-core value
        // substituted at refresh when no such row exists.
        coreType.pvu = DBUtility.getOptLong(rs, index++);
        coreType.defaultPvu = DBUtility.getOptInteger(rs, index++);
        coreType.noProcessorsSrv = DBUtility.getOptInteger(rs, index++);
        coreType.logicalCPUCoresOnServer = DBUtility.getOptInteger(rs, index++);
        // Read as a double because the select divides by the total-cores ratio and casts to
        // decimal(15,2).
        coreType.noProcessorsAgt = DBUtility.getOptDouble(rs, index++);
        coreType.hostname = DBUtility.getOptString(rs, index++);
        coreType.ipAddress = DBUtility.getOptString(rs, index++);
        coreType.systemModel = DBUtility.getOptString(rs, index++);
        // Also read as a double, after the select divides by the entitlement ratio with two
        // decimals.
        coreType.entitlement = DBUtility.getOptDouble(rs, index++);
        coreType.isCapped = DBUtility.getOptInteger(rs, index++);
        coreType.isSharedPool = DBUtility.getOptInteger(rs, index++);
        coreType.onlineVPCount = DBUtility.getOptInteger(rs, index++);
        coreType.nodeTotalProcessors = DBUtility.getOptInteger(rs, index++);
        coreType.noProcessorsOnSharedPool = DBUtility.getOptInteger(rs, index++);
        coreType.noProcessorsOnPhysicalSharedPool = DBUtility.getOptInteger(rs, index++);
        // Skips position 30, server_id.
        index++;
        // Skips position 31, deleted, which is always 0 here because the select keeps only rows
        // with deleted = 0.
        index++;
        // Cluster name and core count come from the node-cluster relation whose end_time equals
        // the maximum timestamp.
        coreType.clusterName = DBUtility.getOptString(rs, index++);
        coreType.clusterCores = DBUtility.getOptInteger(rs, index++);
        coreType.sharedPoolId = DBUtility.getOptString(rs, index++);

        LT.exit("ServerCoreTypeDAO", "setServerCoreTypeVOAttributes");
        return coreType;
    }

    /**
     * One hardware inventory row as read by getProcessors. Several measure-derived fields are
     * boxed so they can hold null when the matching measure is missing.
     */
    public static class ProcessorsVO extends PersistentVO {
        private String serverId;
        private String serverSerialNumber;
        private String serverVendor;
        private String serverModel;
        private String serverType;
        private String platform;
        /**
         * Qualifier of the PROCESSOR_BRAND_STRING measure on the node's shallowest VM (temp_vm
         * depth 1).
         */
        private String processor_brand_string;
        /**
         * Type, brand, vendor and model take the processor type's display values when that type id
         * is neither 1 nor missing. Otherwise they come from the split PROCESSOR_TYPE qualifier.
         * When there is no qualifier they fall back to 'One Core', 'Other', 'Other' and 'All'.
         */
        private String type;
        private String brand;
        private String vendor;
        private String model;
        /**
         * PVU per core from vut for the server's core type, or the unknown PVU-per-core value when
         * none is valid on the current UTC date.
         */
        private long pvu;
        /**
         * For x86 non-Solaris agents under a layer like 'TLM_VM_%' that have a LOGICAL_PROCESSORS
         * measure, this is that quantity over its ratio. Otherwise it is UNLIMITED_CORES over its
         * ratio when present, else TOTAL_CORES on the node's shallowest VM over its ratio, else 0.
         */
        private int noProcessorsSrv;
        /**
         * x86 non-Solaris agent whose VM is the node's shallowest VM, with logical processors 16
         * and total cores 8: the smaller value, 8, is stored. If the agent's VM differs, the
         * logical count wins when present. Under a 'TLM_VM_%' layer with a logical measure, the
         * logical count is used. Non-x86 or Solaris agents take the VM total cores, else the node
         * total cores, else 0. The stored value is divided by the total-cores ratio on read.
         */
        private double noProcessorsAgt;
        /**
         * Comes from computer_hw. Rows whose os_full_name contains 'mac' in any letter case are
         * left out of the table; rows with a null os_full_name are kept.
         */
        private String hostname;
        private String ipAddress;
        /**
         * LOGICAL_PROCESSORS on the agent's VM over its ratio when present, else TOTAL_CORES on
         * that VM over its ratio. When both are missing it is 0.
         */
        private long logicalCPUCoresOnServer;
        /**
         * 1 when the server's core type is missing or has id 1, otherwise 0.
         */
        private int defaultPvu;
        /**
         * The SYSTEM_MODEL qualifier on the node's shallowest VM. If absent, the node's
         * hardware_model; if that is also null, an empty string.
         */
        private String systemModel;
        /**
         * Conditions are tested in order. Missing or zero node_id, or no node row, gives 2. No
         * agent VM gives 3. A node name like 'TLM_VM_%' gives 4, and one like 'TLM_%' gives 3.
         * Status 5 applies when the node's shallowest VM differs from the agent's VM and
         * dateTimeDiff of last_managed_update with '+period' days is before the current UTC
         * timestamp. Everything else gives 1. A null VM id on either side makes the comparison
         * unknown, which falls through to 1.
         */
        private int status;
        /**
         * A ComputerType id from the CASE fragment, possibly overridden to physical by the Solaris
         * step.
         */
        private int computerType;
        /**
         * ENTITLEMENT measure on the agent's VM, scaled by its ratio when read.
         */
        private Double entitlement;
        /**
         * 2 when the agent's VM has no IS_CAPPED measure; isSharedPool likewise uses
         * IS_SHARED_TYPE and defaults to 2.
         */
        private int isCapped;
        private int isSharedPool;
        /**
         * ONLINE_VP_COUNT on the agent's VM over its ratio; null when the measure is missing.
         */
        private Integer onlineVPCount;
        /**
         * TOTAL_PROCESSORS on the node's shallowest VM over its ratio.
         */
        private Integer nodeTotalProcessors;
        /**
         * complete_topology starts from each agent's current VM and walks up vm_parent_id. The
         * ancestor of virtual shared pool type supplies TOTAL_CORES over its ratio, and its layer
         * name becomes sharedPoolId.
         */
        private Integer noProcessorsOnSharedPool;
        /**
         * Same walk, using the ancestor of shared pool type.
         */
        private Integer noProcessorsOnPhysicalSharedPool;
        private String clusterName;
        private Integer clusterCores;
        private String sharedPoolId;

        public String getServerSerialNumber() {
            return serverSerialNumber;
        }

        public void setServerSerialNumber(String serverSerialNumber) {
            this.serverSerialNumber = serverSerialNumber;
        }

        public String getServerVendor() {
            return serverVendor;
        }

        public void setServerVendor(String serverVendor) {
            this.serverVendor = serverVendor;
        }

        public String getServerModel() {
            return serverModel;
        }

        public void setServerModel(String serverModel) {
            this.serverModel = serverModel;
        }

        public String getServerType() {
            return serverType;
        }

        public void setServerType(String serverType) {
            this.serverType = serverType;
        }

        public String getPlatform() {
            return platform;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public String getSharedPoolId() {
            return sharedPoolId;
        }

        public void setSharedPoolId(String sharedPoolId) {
            this.sharedPoolId = sharedPoolId;
        }

        public String getClusterName() {
            return clusterName;
        }

        public void setClusterName(String clusterName) {
            this.clusterName = clusterName;
        }

        public Integer getClusterCores() {
            return clusterCores;
        }

        public void setClusterCores(Integer clusterCores) {
            this.clusterCores = clusterCores;
        }

        public Double getEntitlement() {
            return entitlement;
        }

        public void setEntitlement(Double entitlement) {
            this.entitlement = entitlement;
        }

        public int getIsCapped() {
            return isCapped;
        }

        public void setIsCapped(int isCapped) {
            this.isCapped = isCapped;
        }

        public int getIsSharedPool() {
            return isSharedPool;
        }

        public void setIsSharedPool(int isSharedPool) {
            this.isSharedPool = isSharedPool;
        }

        public Integer getOnlineVPCount() {
            return onlineVPCount;
        }

        public void setOnlineVPCount(Integer onlineVPCount) {
            this.onlineVPCount = onlineVPCount;
        }

        public Integer getNodeTotalProcessors() {
            return nodeTotalProcessors;
        }

        public void setNodeTotalProcessors(Integer nodeTotalProcessors) {
            this.nodeTotalProcessors = nodeTotalProcessors;
        }

        public Integer getNoProcessorsOnSharedPool() {
            return noProcessorsOnSharedPool;
        }

        public void setNoProcessorsOnSharedPool(Integer noProcessorsOnSharedPool) {
            this.noProcessorsOnSharedPool = noProcessorsOnSharedPool;
        }

        public Integer getNoProcessorsOnPhysicalSharedPool() {
            return noProcessorsOnPhysicalSharedPool;
        }

        public void setNoProcessorsOnPhysicalSharedPool(Integer noProcessorsOnPhysicalSharedPool) {
            this.noProcessorsOnPhysicalSharedPool = noProcessorsOnPhysicalSharedPool;
        }

        public String getBrand() {
            return brand;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public int getNoProcessorsSrv() {
            return noProcessorsSrv;
        }

        public void setNoProcessorsSrv(int noProcessors) {
            this.noProcessorsSrv = noProcessors;
        }

        public long getPvu() {
            return pvu;
        }

        public void setPvu(long pvu) {
            this.pvu = pvu;
        }

        public String getServerId() {
            return serverId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }

        public String getProcessorBrandString() {
            return processor_brand_string;
        }

        public void setProcessorBrandString(String processor_brand_string) {
            this.processor_brand_string = processor_brand_string;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getVendor() {
            return vendor;
        }

        public void setVendor(String vendor) {
            this.vendor = vendor;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getHostname() {
            return hostname;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        public double getNoProcessorsAgt() {
            return noProcessorsAgt;
        }

        public void setNoProcessorsAgt(double noProcessorsAgt) {
            this.noProcessorsAgt = noProcessorsAgt;
        }

        /**
         * Sets the number of logical CPU cores on the server.
         * 
         * @param logicalCPUCoresOnServer
         */
        public void setLogicalCPUCoresOnServer(long logicalCPUCoresOnServer) {
            this.logicalCPUCoresOnServer = logicalCPUCoresOnServer;
        }

        /**
         * Returns the number of logical CPU cores on the server.
         */
        public long getLogicalCPUCoresOnServer() {
            return logicalCPUCoresOnServer;
        }

        /**
         * Omits serial number, vendor, server model, server type, platform, processor brand string
         * and the cluster and shared-pool id fields.
         */
        @Override
        public String toString() {
            return "ProcessorsVO [serverId=" + serverId + ", type=" + type + ", brand=" + brand + ", vendor=" + vendor
                    + ", model=" + model + ", pvu=" + pvu + ", noProcessorsSrv=" + noProcessorsSrv + ", noProcessorsAgt="
                    + noProcessorsAgt + ", hostname=" + hostname + ", ipAddress=" + ipAddress + ", logicalCPUCoresOnServer="
                    + logicalCPUCoresOnServer + ", defaultPvu=" + defaultPvu + ", systemModel=" + systemModel + ", status="
                    + status + ", computerType=" + computerType + ", entitlement=" + entitlement + ", isCapped=" + isCapped
                    + ", isSharedPool=" + isSharedPool + ", onlineVPCount=" + onlineVPCount + ", nodeTotalProcessors="
                    + nodeTotalProcessors + ", noProcessorsOnSharedPool=" + noProcessorsOnSharedPool
                    + ", noProcessorsOnPhysicalSharedPool=" + noProcessorsOnPhysicalSharedPool + "]";
        }

        /**
         * 0 or 1, matching the IProcessorService_DEFAULT_PVU constants.
         */
        public void setDefaultPvu(int defaultPvu) {
            this.defaultPvu = defaultPvu;
        }

        public int getDefaultPvu() {
            return this.defaultPvu;
        }

        public String getSystemModel() {
            return systemModel;
        }

        public void setSystemModel(String systemModel) {
            this.systemModel = systemModel;
        }

        public int getStatus() {
            return status;
        }

        /**
         * One of the STATUS_ codes of the outer class.
         */
        public void setStatus(int status) {
            this.status = status;
        }

        public int getComputerType() {
            return computerType;
        }

        public void setComputerType(int computerType) {
            this.computerType = computerType;
        }
    }
}
