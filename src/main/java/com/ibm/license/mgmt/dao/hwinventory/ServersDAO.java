/*
 * Builds and reads a snapshot table of servers (hardware nodes) in sam.api_servers.
 * refreshServersTable empties the table, locks it and refills it from one large query over the
 * node, vm, measure, processor type and computer tables; on DB2 the query is inlined into the
 * insert, elsewhere it is first stored as a view. getServers then reads every row back in a fixed
 * column order into ServerVO objects. The insert column list, the query's select list and the
 * read-back indexes must all stay in the same order.
 */
package com.ibm.license.mgmt.dao.hwinventory;

import com.ibm.ilmt.common.util.constants.Platform;
import com.ibm.ilmt.core.dao.constants.Metric;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.aggregation.ComputerType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ServersDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASSNAME = HardwareInventoryDAO.class.getName();
	

	/**
	 * Surrounded by spaces so it can be concatenated straight into SQL text without extra
	 * separators.
	 */
	protected static final String SERVERS_TABLE = " sam.api_servers ";
	/**
	 * Marker inside POPULATE_SERVERS_TABLE that refreshServersTable replaces with either the full
	 * query or a select from the view before preparing the statement.
	 */
	private static final String VIEW_OR_QUERY = "%VIEW_OR_QUERY%";

	/**
	 * Shared by the insert and by SQL_GET_SERVERS, and getServerVO reads by position, so this
	 * order must match the select list of POPULATE_SERVERS_TABLE_QUERY and the index sequence in
	 * getServerVO.
	 */
	private static final String SERVERS_ALL =
		" id, name, type, hardware_serial_number, hardware_vendor, hardware_model, "
		+ "hardware_type, total_processors, cores, processor_brand_string, processor_brand, processor_model, "
		+ "processor_type, processor_vendor, pvu_per_core,  default_pvu_value, custom_pvu_value,  active_computers";
	
	/**
	 * Insert with no VALUES clause; it is only valid once VIEW_OR_QUERY has been replaced by a
	 * select that yields the 18 columns in SERVERS_ALL order.
	 */
	private static final String POPULATE_SERVERS_TABLE =
		" insert into " + SERVERS_TABLE + "( "
		+ SERVERS_ALL
		+ " ) " + VIEW_OR_QUERY;
	
	private static final String SERVERS_VIEW_NAME = "sam.api_servers_view";
	/**
	 * The CTE adds an isx86 flag per node from its platform. Type is public cloud first, then
	 * virtual for a TLM_ layer, then physical for any other vm. With no match it is null. Cores
	 * use logical processors only for x86 nodes in a TLM_VM_ layer that have that measure.
	 * Otherwise they use unlimited cores, then total cores, then 0. A non-x86 node with neither
	 * measure gets 0. Each metric measure is joined on the vm with end_time equal to
	 * DBUtility.printMaxTimestamp(). When pt.id is null, "pt.id <> 1" is not true, so the fallback
	 * strings such as 'Other' and 'All' apply, and default_pvu_value is 1.
	 */
	private static final String POPULATE_SERVERS_TABLE_QUERY = 
			"	with tmp_node(id, name, hardware_serial_number, hardware_manufacturer, hardware_model, hardware_type, isx86) as ("
			+ " 		select "
			+ " 			id, "
			+ " 			tag, "
			+ " 			name, "
			+ " 			hardware_manufacturer, "
			+ " 			hardware_model, "
			+ " 			hardware_type, " 
			+ " 			case when platform in ( " + Platform.getX86PlatformsCommaDellimited() + ") then 1 else 0 end as isx86"
			+ " 		from ibm.node"
			+ " 	)"
			+ " 	select" 
			+ " 		n.id," 
			+ " 		n.name," 
			+ " 		case "  
			+ " 			when ( " + HardwareInventoryDAO.buildPublicCloudWhenPart("n") + " ) " 
			+ " 					or pt.brand_int_value like " + "'%Public Cloud%'"
			+ " 				then " + ComputerType.PUBLIC_CLOUD.getId()
			+ "          	when v.layer_name like '" + "TLM_" + "%' "   
			+ " 				then " + ComputerType.VIRTUAL.getId()
			+ " 			when v.id is not null "
			+ " 				then " + ComputerType.PHYSICAL.getId() 
			+ "		end as type," 
			+ " 		n.hardware_serial_number," 
			+ " 		n.hardware_manufacturer as hardware_vendor," 
			+ " 		n.hardware_model," 
			+ " 		n.hardware_type,"
			+ " 		m_processors.quantity / " + Metric.TOTAL_PROCESSORS.getRATIO() + " as total_processors,"
			+ " 		case when (n.isx86 = 1 and v.layer_name like '" + "TLM_VM_" + "%' and m_l_cores.quantity is not null) "
			+ " 			then "
			+ " 				m_l_cores.quantity / " + Metric.LOGICAL_PROCESSORS.getRATIO()
			+ " 			else "
			+ " 				case when m_u_cores.quantity is null "
			+ " 					then (case when m_cores.quantity is null then 0 else  m_cores.quantity / " + Metric.TOTAL_CORES.getRATIO() + " end) "
			+ " 					else m_u_cores.quantity / " + Metric.UNLIMITED_CORES.getRATIO()
			+ " 				end "
			+ " 			end as cores,"
			+ " 		m_brand.qualifier as processor_brand_string,"
			+ " 		case when pt.id <> " + 1L + " then pt.brand_disp_value else '" + "Other" + "' end as processor_brand,"
			+ " 		case when pt.id <> " + 1L + " then pt.model_disp_value else '" + "All" + "' end as processor_model,"
			+ " 		case when pt.id <> " + 1L + " then pt.type_disp_value else '" + "One Core" + "' end as processor_type,"
			+ " 		case when pt.id <> " + 1L + " then pt.vendor_disp_value else '" + "Other" + "' end as processor_vendor,"
			+ " 		case when nc.pvu_per_core is null then scrc.pvu else nc.pvu_per_core end as pvu_per_core,"
			+ " 		case when pt.id is null or pt.id = " + 1L + " then 1 else 0 end as default_pvu_value,"
			+ " 		case when nc.pvu_per_core is null then 0 else 1 end as custom_pvu_value,"
			+ "			case when t1.active_computers is null then 0 else t1.active_computers end as active_computers"
			+ " 	from tmp_node n"
			+ " 	left join adm.vm v on v.node_id = n.id and v.type = 0"
			+ " 	left join (select node_id, count(*) as active_computers from adm.computer_hw where node_id > 0 and deleted = 0 group by node_id) t1 on "
			+ " 		t1.node_id = n.id"
			+ " 	left join adm.server_coretype_rel_current scrc on "
			+ " 		scrc.node_id = n.id"
			+ " 	left join ibm.processor_type pt on"
			+ " 		scrc.processor_type_id = pt.id"
			+ " 	left join forlmt.node_custom nc on"
			+ " 		nc.id = n.id" 
			+ " 	left join adm.measure m_cores on" 
			+ " 		m_cores.target_id = v.id and "
			+ " 		m_cores.end_time = " + DBUtility.printMaxTimestamp() + " and "
			+ " 		m_cores.metric_id = " + Metric.TOTAL_CORES.getId()
			+ "		left join adm.measure m_l_cores on"
			+ " 		m_l_cores.target_id = v.id and "
			+ " 		m_l_cores.end_time = " + DBUtility.printMaxTimestamp() + " and "
			+ " 		m_l_cores.metric_id = " + Metric.LOGICAL_PROCESSORS.getId()
			+ "		left join adm.measure m_u_cores on" 
			+ " 		m_u_cores.target_id = v.id and "
			+ " 		m_u_cores.end_time = " + DBUtility.printMaxTimestamp() + " and "
			+ " 		m_u_cores.metric_id = " + Metric.UNLIMITED_CORES.getId()
			+ "		left join adm.measure m_processors on" 
			+ " 		m_processors.target_id = v.id and "
			+ " 		m_processors.end_time = " + DBUtility.printMaxTimestamp() + " and "
			+ " 		m_processors.metric_id = " + Metric.TOTAL_PROCESSORS.getId()
			+ "		left join adm.measure m_brand on" 
			+ " 		m_brand.target_id = v.id and "
			+ " 		m_brand.end_time = " + DBUtility.printMaxTimestamp() + " and "
			+ " 		m_brand.metric_id = " + Metric.PROCESSOR_BRAND_STRING.getId();

	/**
	 * Used only outside DB2; the view's column order is the query's select order, which lets
	 * POPULATE_SERVERS_TABLE_FROM_VIEW use select *.
	 */
	private static final String CREATE_SERVERS_VIEW = 
		" create view " + SERVERS_VIEW_NAME + " as " + POPULATE_SERVERS_TABLE_QUERY ;
	
	/**
	 * Relies on the view's column order matching SERVERS_ALL, since select * supplies values
	 * positionally to the insert.
	 */
	private static final String POPULATE_SERVERS_TABLE_FROM_VIEW =
			" select * from " + SERVERS_VIEW_NAME ;


	private static final String SQL_CLEAR_SERVERS_TABLE = truncateTable(SERVERS_TABLE);
	
	/**
	 * Reads the columns in SERVERS_ALL order so getServerVO can fetch them by incrementing index.
	 */
	private static final String SQL_GET_SERVERS = 
		 "   select " + SERVERS_ALL 
		+ "   from " + SERVERS_TABLE;
	
	
	/**
	 * One row of the servers table; getServerVO fills the fields directly rather than through the
	 * setters.
	 */
	public static class ServerVO extends PersistentVO {
		
		private long id;
		private String name;
		/**
		 * Holds a ComputerType id chosen by the query: public cloud, virtual or physical.
		 */
		private int type;
		private String hardwareSerialNumber;
		private String hardwareVendor;
		private String hardwareModel;
		private String hardwareType;
		/**
		 * Total processors measure divided by the TOTAL_PROCESSORS ratio in the query.
		 */
		private long nodeTotalProcessors;
		/**
		 * Cores chosen by the query's logical, unlimited or total cores fallback chain, 0 when no
		 * measure is found.
		 */
		private long serverCores;
		private String processorBrandString;
		private String processorBrand;
		private String processorModel;
		private String processorType;
		private String processorVendor;
		/**
		 * Node custom PVU value if one is set, otherwise the value from the current server core
		 * type relation.
		 */
		private int pvuPerCore;
		/**
		 * True when the server has no processor type or processor type id 1, in which case the
		 * processor text fields hold fallback values.
		 */
		private boolean defaultPVUValue;
		/**
		 * True when pvuPerCore came from forlmt.node_custom rather than from the core type
		 * relation.
		 */
		private boolean customPVUValue;
		/**
		 * Count of non-deleted computer_hw rows with a positive node_id linked to this node, 0
		 * when there are none.
		 */
		private long activeComputers;
		
		@Override
		public String toString() {
			return "ServerVO [id=" + id + ", name=" + name + ", type=" + type + ", hardwareSerialNumber="
					+ hardwareSerialNumber + ", hardwareVendor=" + hardwareVendor + ", hardwareModel=" + hardwareModel
					+ ", hardwareType=" + hardwareType + ", nodeTotalProcessors=" + nodeTotalProcessors
					+ ", serverCores=" + serverCores + ", processorBrandString=" + processorBrandString
					+ ", processorBrand=" + processorBrand + ", processorModel=" + processorModel + ", processorType="
					+ processorType + ", processorVendor=" + processorVendor + ", pvuPerCore=" + pvuPerCore
					+ ", defaultPVUValue=" + defaultPVUValue + ", customPVUValue=" + customPVUValue
					+ ", activeComputers=" + activeComputers + "]";
		}

		
		public void setId(long id) {
			this.id = id;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public void setType(int type) {
			this.type = type;
		}
		
		public void setHardwareSerialNumber(String hardwareSerialNumber) {
			this.hardwareSerialNumber = hardwareSerialNumber;
		}
		
		public void setHardwareVendor(String hardwareVendor) {
			this.hardwareVendor = hardwareVendor;
		}
		
		public void setHardwareModel(String hardwareModel) {
			this.hardwareModel = hardwareModel;
		}
		
		public void setHardwareType(String hardwareType) {
			this.hardwareType = hardwareType;
		}
		
		public void setNodeTotalProcessors(long nodeTotalProcessors) {
			this.nodeTotalProcessors = nodeTotalProcessors;
		}
		
		public void setServerCores(long serverCores) {
			this.serverCores = serverCores;
		}
		
		public void setProcessorBrandString(String processorBrandString) {
			this.processorBrandString = processorBrandString;
		}
		
		public void setProcessorBrand(String processorBrand) {
			this.processorBrand = processorBrand;
		}
		
		public void setProcessorModel(String processorModel) {
			this.processorModel = processorModel;
		}
		
		public void setProcessorType(String processorType) {
			this.processorType = processorType;
		}
		
		public void setProcessorVendor(String processorVendor) {
			this.processorVendor = processorVendor;
		}
		
		public void setPvuPerCore(int pvuPerCore) {
			this.pvuPerCore = pvuPerCore;
		}
		
		public void setDefaultPVUValue(boolean defaultPVUValue) {
			this.defaultPVUValue = defaultPVUValue;
		}
		
		public void setCustomPVUValue(boolean customPVUValue) {
			this.customPVUValue = customPVUValue;
		}
		
		public void setActiveComputers(long activeComputers) {
			this.activeComputers = activeComputers;
		}
		
		
		public long getId() {
			return id;
		}
		
		public String getName() {
			return name;
		}
		
		public int getType() {
			return type;
		}
		
		public String getHardwareSerialNumber() {
			return hardwareSerialNumber;
		}
		
		public String getHardwareVendor() {
			return hardwareVendor;
		}
		
		public String getHardwareModel() {
			return hardwareModel;
		}
		
		public String getHardwareType() {
			return hardwareType;
		}
		
		public long getNodeTotalProcessors() {
			return nodeTotalProcessors;
		}
		
		public long getServerCores() {
			return serverCores;
		}
		
		public String getProcessorBrandString() {
			return processorBrandString;
		}
		
		public String getProcessorBrand() {
			return processorBrand;
		}
		
		public String getProcessorModel() {
			return processorModel;
		}
		
		public String getProcessorType() {
			return processorType;
		}
		
		public String getProcessorVendor() {
			return processorVendor;
		}
		
		public int getPvuPerCore() {
			return pvuPerCore;
		}
		
		public boolean isDefaultPVUValue() {
			return defaultPVUValue;
		}
		
		public boolean isCustomPVUValue() {
			return customPVUValue;
		}
		
		public long getActiveComputers() {
			return activeComputers;
		}

		
	}

	
	/**
	 * Returns all rows currently in the servers table, in database order, or an empty list when
	 * the table is empty. It does not refresh the table first, so results reflect the last
	 * refreshServersTable run. SQL errors are converted to SlmException after the statement is
	 * closed.
	 */
	public List<ServerVO> getServers () throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		List<ServerVO> processors = new ArrayList<ServerVO>();
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_GET_SERVERS);
			ResultSet rs = null;
			try {
				rs = stmt.executeQuery();
				while (rs.next()) {
					ServerVO proc = getServerVO(rs);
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
		return processors;
	}

	/**
	 * Reads the current row by column position, starting at 1, in SERVERS_ALL order; adding or
	 * reordering a column requires the same change here. Text columns use getOptString, so they
	 * may be null, while numeric and flag columns use the non-optional getters.
	 */
	private ServerVO getServerVO(ResultSet rs) throws SQLException {
		ServerVO result = new ServerVO();
		int index = 1;
		result.id = DBUtility.getLong(rs, index++);
		result.name = DBUtility.getOptString(rs, index++);
		result.type = DBUtility.getInteger(rs, index++);
		result.hardwareSerialNumber = DBUtility.getOptString(rs, index++);
		result.hardwareVendor = DBUtility.getOptString(rs, index++);
		result.hardwareModel = DBUtility.getOptString(rs, index++);
		result.hardwareType = DBUtility.getOptString(rs, index++);
		result.nodeTotalProcessors = DBUtility.getLong(rs, index++);
		result.serverCores = DBUtility.getLong(rs, index++);
		result.processorBrandString = DBUtility.getOptString(rs, index++);
		result.processorBrand = DBUtility.getOptString(rs, index++);
		result.processorModel = DBUtility.getOptString(rs, index++);
		result.processorType = DBUtility.getOptString(rs, index++);
		result.processorVendor = DBUtility.getOptString(rs, index++);
		result.pvuPerCore = DBUtility.getInteger(rs, index++);
		result.defaultPVUValue = DBUtility.getBoolean(rs, index++);
		result.customPVUValue = DBUtility.getBoolean(rs, index++);
		result.activeComputers = DBUtility.getLong(rs, index++);
		return result;
	}
	
	
	/**
	 * Rebuilds the servers table from scratch: commit, clear, commit, lock, repopulate, commit,
	 * then refresh statistics. Readers that run between the clear and the final commit may see an
	 * empty or partly filled table, depending on isolation.
	 */
	public void refreshServersTable () throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = getConnection();
			// Ends any open unit of work on the connection before the table is cleared, so the
			// clear is not mixed with earlier pending work.
			con.commit();
			stmt = con.prepareStatement(SQL_CLEAR_SERVERS_TABLE);
			stmt.executeUpdate();
			con.commit();
			// Closed here because stmt is reused for the next statements; only the last one is
			// closed by the finally block.
			DBUtility.close(stmt);
			// Takes an exclusive lock on the now empty table, trying up to 3 times, so no other
			// session touches it while it is refilled.
			DBUtility.lockTableTryMultipleTimes(con, SERVERS_TABLE, 3, true, DBUtility.LockMode.EXCLUSIVE);
			
			// DB2 runs the full query inline inside the insert; other databases go through the
			// view instead.
			if (isDB2()) {
				stmt = con.prepareStatement(POPULATE_SERVERS_TABLE.replaceAll(VIEW_OR_QUERY, POPULATE_SERVERS_TABLE_QUERY));
				stmt.executeUpdate();
				DBUtility.close(stmt);
				con.commit();
			} else {
				// The view is dropped first when it exists, because creating a view whose name is
				// already taken fails.
				if (DBUtility.checkViewExistence(SERVERS_VIEW_NAME,con)) {
				    stmt = con.prepareStatement("DROP VIEW " + SERVERS_VIEW_NAME);
				    stmt.executeUpdate();
				    DBUtility.close(stmt);
				}
				stmt = con.prepareStatement(CREATE_SERVERS_VIEW);
			    stmt.executeUpdate();
			    DBUtility.close(stmt);
				// Inserts from the view, which yields the same columns as the inline query in the
				// same order.
				stmt = con.prepareStatement(POPULATE_SERVERS_TABLE.replaceAll(VIEW_OR_QUERY, POPULATE_SERVERS_TABLE_FROM_VIEW));
				stmt.executeUpdate();
				DBUtility.close(stmt);
				con.commit();
			}
			// Runs statistics on the newly filled table after the commit so the row counts reflect
			// the new contents.
			DBUtility.runRunstatsOnTable(con, SERVERS_TABLE);
		} catch (SQLException sqle) {
			throw SqlUtility.sqlToSlmException(sqle);
		} finally {
			DBUtility.close(stmt);
		}
	}


}
