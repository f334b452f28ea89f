package com.ibm.license.mgmt.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.dao.MigratedStandIn;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.core.actions.CitScanImportStep;
import com.ibm.license.mgmt.etl.core.actions.VmManagersScanImportStep;
import com.ibm.license.mgmt.etl.ilmt.core.ILMTCoreRunner;
import com.ibm.license.mgmt.rest.EtlServiceResource;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The capacity scan import and the VM manager scan import, each launched with a config string
 * through EtlServiceResource as the Rails host does, on archives the BigFix server would hold: the
 * download reads them from the local copy folder tmp/datasources/&lt;data source&gt;/UploadManager/sha1
 * of the working directory (removed again after the tests).
 */
public class CapacityScanJobsTest {

	@TempDir
	static Path dir;

	/**
	 * Shared by all tests and never reset between them, so each test uses its own computer ids
	 * (971-973, 975-976, 978-979, 980-982) and filters its queries by them.
	 */
	private static MigratedStandIn db;

	/** the local copy folder of the data source of these tests */
	private static final Path COPIES = Paths.get("tmp", "datasources", "97", "UploadManager", "sha1", "capacityScanJobsTest");

	/**
	 * JUnit makes a new instance for each test method by default, so each test gets its own
	 * resource.
	 */
	private final EtlServiceResource resource = new EtlServiceResource();

	/**
	 * Runs once for the class. Data source 97 and the value-unit rows below serve every test, and
	 * the PVU values the tests expect come from these rows.
	 */
	@BeforeAll
	static void start() throws Exception {
		// Its schema and resource name differ from those used by the other test class of this
		// package.
		db = new MigratedStandIn(dir, "CAPACITYSCANS", "jdbc/capacityScanJobsTest");
		ILMTCoreRunner.initialize();
		SlmSystem.getInstance();
		// The folder must exist before upload() writes archives into it. It is relative to the
		// working directory, so stop() removes it again.
		Files.createDirectories(COPIES);
		db.sql("INSERT INTO dbo.datasource_databases (id, host, database_type) VALUES (97, 'bigfix.test', 'db2')");
		db.sql("INSERT INTO dbo.datasources (id, name, bes_database_id) VALUES (97, 'bigfix', 97)");
		// type_int_value is the socket limit of a row: 9701 covers up to 2 sockets and 9702 up to
		// 4. 9703 is tied to the model 9009-42A rather than All.
		db.sql("INSERT INTO ibm.processor_type (id, vendor_int_value, brand_int_value, type_int_value, model_int_value,"
				+ " vendor_disp_value, brand_disp_value, type_disp_value, model_disp_value) VALUES"
				+ " (9701, 'Intel', 'Xeon', '2', 'All', 'Intel', 'Xeon', '2', 'All'), (9702, 'Intel', 'Xeon', '4', 'All', 'Intel', 'Xeon', '4', 'All'),"
				+ " (9703, 'IBM', 'POWER9', '0', '9009-42A', 'IBM', 'POWER9', 'Any', '9009-42A')");
		// Each start date lies before any scan and the end date leaves the value open. That gives
		// the expected PVUs 70, 100 and 120.
		db.sql("INSERT INTO ibm.vut (processor_type_id, start_date, end_date, value_units) VALUES"
				+ " (9701, '2010-01-01', '9999-12-31', 70), (9702, '2010-01-01', '9999-12-31', 100), (9703, '2010-01-01', '9999-12-31', 120)");
	}

	/**
	 * Files.delete fails on a folder that still holds files, so the archives go first. Only the
	 * leaf folder is removed; its parents under tmp stay.
	 */
	@AfterAll
	static void stop() throws Exception {
		// The listing stream holds an open directory handle and must be closed, hence
		// try-with-resources.
		try (var files = Files.list(COPIES)) {
			for (Path file : files.toList()) {
				Files.delete(file);
			}
		}
		Files.delete(COPIES);
		// Closed last, after the file work that does not need it.
		db.close();
	}

	/**
	 * Expected quantities are the counts times 100. For J30AB: 2 chips give 200, 2 × 8 cores give
	 * 1600, 2 × 16 threads give 3200, and the node total of 16 cores gives 1600.
	 */
	@Test
	void capacityScansMakeNodesLayersMeasuresAndThePvuPerCoreOfEachPlatform() throws Exception {
		// a physical Linux server with two 8-core chips (and a group the parser does not know), an AIX LPAR in
		// a shared pool of a POWER9 server, and a scan without its Lpar group
		scan(971, "tlm_hw_1733700000.xml", "<ComponentID><Manufacturer>Lenovo</Manufacturer><Product>SR650</Product>"
				+ "<SerialNumber>J30AB</SerialNumber></ComponentID>" + cpu("Intel", "Xeon", "Gold 6248", 8, 16) + cpu("Intel", "Xeon", "Gold 6248", 8, 16)
				+ "<Lpar><NodeCapacity>2</NodeCapacity><NodeCapacityInCores>16</NodeCapacityInCores><NodeTotalCoreCount>16</NodeTotalCoreCount></Lpar>"
				+ "<OperatingSystem><Type>Linux</Type><OsArch>x86_64</OsArch></OperatingSystem><SoftwareHints><Hint>x</Hint></SoftwareHints>");
		// Its entry name uses a 14-digit time rather than epoch seconds, and its cores per chip is
		// 0, which cpu() writes as Unknown. The final count of 3 shows this scan is still
		// imported.
		scan(972, "tlm_hw_20241209120000.xml", "<ComponentID><Manufacturer>IBM</Manufacturer><Product>IBM,9009-42A</Product>"
				+ "<SerialNumber>IBM,02ABC</SerialNumber></ComponentID>" + cpu("IBM", "POWER9", "PowerPC_POWER9", 0, 8)
				+ "<Lpar><NodeCapacity>2</NodeCapacity><NodeCapacityInCores>16</NodeCapacityInCores><NodeTotalCoreCount>20</NodeTotalCoreCount>"
				+ "<SharedPoolID>0</SharedPoolID><SharedPoolCapacityInCores>12</SharedPoolCapacityInCores><LparID>7</LparID>"
				+ "<LparCapacityInCores>2</LparCapacityInCores><LparOnlineProcessorCount>8</LparOnlineProcessorCount></Lpar>"
				+ "<OperatingSystem><Type>AIX</Type><OsArch>powerpc</OsArch></OperatingSystem>");
		// No manufacturer and no Lpar group. The first assertion expects no node and no OS name,
		// yet the scan still counts as imported.
		scan(973, "tlm_hw_1733700000.xml", "<ComponentID><SerialNumber>X</SerialNumber></ComponentID>"
				+ "<OperatingSystem><Type>Linux</Type><OsArch>x86_64</OsArch></OperatingSystem>");

		// A single run imports the archives of all three computers.
		run(CitScanImportStep.class);

		// LEFT JOIN, so that computer 973 still appears even though it has no node.
		assertEquals("971 J30AB Linux_x86, 972 IBM,02ABC AIX, 973 null null", db.value("SELECT LISTAGG(c.computer_id || ' ' || COALESCE(n.name,"
				+ " 'null') || ' ' || COALESCE(c.os_full_name, 'null'), ', ') WITHIN GROUP (ORDER BY c.computer_id) FROM adm.computer_hw c"
				+ " LEFT JOIN adm.node n ON n.id = c.node_id WHERE c.computer_id BETWEEN 971 AND 973"));
		// the LPAR runs in the LPAR layer below the shared pools of its server
		assertEquals("IBM,02ABC/0 0/1 0/2 7/3", db.value("SELECT LISTAGG(v.layer_name || '/' || v.type, ' ') WITHIN GROUP"
				+ " (ORDER BY v.depth) FROM adm.vm v JOIN adm.computer_hw c ON c.node_id = v.node_id WHERE c.computer_id = 972"));
		// The agent is bound to the layer named after its LparID 7, not to the pool layers above
		// it.
		assertEquals("972 7", db.value("SELECT r.agent_id || ' ' || v.layer_name FROM adm.agt_vm_rel r JOIN adm.vm v ON v.id = r.vm_id"
				+ " WHERE r.agent_id = 972"));
		assertEquals("7 971 200, 12 971 1600, 13 971 3200, 14 971 1600", db.value("SELECT LISTAGG(m.metric_id || ' ' || m.agent_id"
				+ " || ' ' || m.quantity, ', ') WITHIN GROUP (ORDER BY m.metric_id) FROM adm.measure m JOIN adm.vm v ON v.id = m.target_id"
				+ " JOIN adm.node n ON n.id = v.node_id WHERE n.name = 'J30AB' AND m.qualifier IS NULL"));
		// two sockets: the PVUs of the processor type for up to two; the POWER9 by its system model
		assertEquals("J30AB 9701 70, IBM,02ABC 9703 120", db.value("SELECT LISTAGG(n.name || ' ' || s.processor_type_id || ' ' || s.pvu,"
				+ " ', ') WITHIN GROUP (ORDER BY n.name DESC) FROM adm.server_coretype_rel_current s JOIN adm.node n ON n.id = s.node_id"
				+ " WHERE n.name IN ('J30AB', 'IBM,02ABC')"));
		// One tlm_hw row per computer, so 3, including the scan without an Lpar group.
		assertEquals("3", db.value("SELECT COUNT(*) FROM sam.last_imported_scan WHERE computer_id BETWEEN 971 AND 973 AND scan_type = 'tlm_hw'"));
	}

	/**
	 * Worked quantities, times 100. 980: 16 node cores / 8 per chip = 2 sockets gives 200; the
	 * LPAR and its resource set have 4 cores, giving 400; the WPAR has 1 core, giving 100. 981: 8
	 * sockets give 800, 32 cores give 3200, 8 threads give 800. 982: CpuTotal 14 gives 1400, the
	 * machine's shared IFLs 8 give 800, the LPAR's 4 give 400, and the guest's 2 give 200.
	 */
	@Test
	void capacityScansCountTheCoresOfEachPlatformsLayersAndFallBackInThePvuTable() throws Exception {
		// a dedicated AIX LPAR (no shared pool) running a WPAR, on a POWER9 model the PVU table does not name;
		// a Windows server with eight sockets, more than any Xeon type of the table holds for
		scan(980, "tlm_hw_1733700000.xml", "<ComponentID><Manufacturer>IBM</Manufacturer><Product>IBM,9080-M9S</Product>"
				+ "<SerialNumber>IBM,0D980</SerialNumber></ComponentID>" + cpu("IBM", "POWER9", "PowerPC_POWER9", 8, 32)
				+ "<Lpar><NodeCapacity>16</NodeCapacity><NodeCapacityInCores>16</NodeCapacityInCores><NodeTotalCoreCount>16</NodeTotalCoreCount>"
				+ "<LparID>5</LparID><LparCapacityInCores>4</LparCapacityInCores></Lpar>"
				+ "<OperatingSystem><Type>AIX</Type><OsArch>powerpc</OsArch></OperatingSystem>"
				+ "<VirtualMachineGuest><UUID>wpar-980</UUID><CapacityInCores>1</CapacityInCores></VirtualMachineGuest>");
		scan(981, "tlm_hw_1733700000.xml", "<ComponentID><Manufacturer>Dell Inc.</Manufacturer><Product>R940</Product>"
				+ "<SerialNumber>W981</SerialNumber></ComponentID>" + cpu("Intel", "Xeon", "Platinum 8280", 4, 8)
				+ "<Lpar><NodeCapacity>8</NodeCapacity><NodeCapacityInCores>32</NodeCapacityInCores></Lpar>"
				+ "<OperatingSystem><Type>Windows</Type><OsArch>x86_64</OsArch></OperatingSystem>");
		// a Linux guest of z/VM on IFLs, in an LPAR of the machine's shared IFL pool
		scan(982, "tlm_hw_1733700000.xml", "<ComponentID><Manufacturer>IBM</Manufacturer><Product>z15</Product><Type>8561</Type>"
				+ "<SerialNumber>Z0982</SerialNumber><CpTotal>4</CpTotal><CpShared>4</CpShared><IflTotal>10</IflTotal><IflShared>8</IflShared>"
				+ "<CpuTotal>14</CpuTotal></ComponentID>" + cpu("IBM", "z", "8561", 1, 2) + "<Lpar><SerialNumber>Z0982</SerialNumber>"
				+ "<LparID>LP1</LparID><LparSharedType>1</LparSharedType><IflShared>4</IflShared><CpuShared>4</CpuShared></Lpar>"
				+ "<VirtualLayer><Level>1</Level><Type>z/VM-guest</Type><Name>LINUX1</Name><VirtualLayerID>ZVM1-LINUX1</VirtualLayerID>"
				+ "<IflTotal>2</IflTotal><CpuTotal>2</CpuTotal></VirtualLayer><OperatingSystem><Type>Linux</Type><OsArch>s390x</OsArch></OperatingSystem>");

		run(CitScanImportStep.class);

		// One entry per layer ordered by depth, as name/type followed by its unqualified measures.
		// The computer id is appended by each assertion.
		String layers = "SELECT LISTAGG(v.layer_name || '/' || v.type || COALESCE(' ' || (SELECT LISTAGG(m.metric_id || '=' || m.quantity, ',')"
				+ " WITHIN GROUP (ORDER BY m.metric_id) FROM adm.measure m WHERE m.target_id = v.id AND m.qualifier IS NULL), ''), '; ')"
				+ " WITHIN GROUP (ORDER BY v.depth) FROM adm.vm v JOIN adm.computer_hw c ON c.node_id = v.node_id WHERE c.computer_id = ";
		// the dedicated LPAR's node sockets are its cores by the cores per chip, its resource set takes the LPAR's cores
		assertEquals("IBM,0D980/0 7=200,12=1600,14=1600; 5/3 12=400; 0/4 12=400; wpar-980/5 4=0,5=0,12=100,13=3200", db.value(layers + 980));
		assertEquals("W981/0 7=800,12=3200,13=800", db.value(layers + 981));
		// the z/VM guest's shared pool is the machine's shared IFLs, its LPAR counts its shared IFLs
		assertEquals("Z0982/0 7=1400,12=1400; IFL/1 12=800; LP1:IFL/3 12=400; LINUX1/5 12=200", db.value(layers + 982));
		// the POWER9 of a model not in the table gets the unknown type; eight sockets the Xeon type for most (4)
		assertEquals("IBM,0D980 1 100, W981 9702 100", db.value("SELECT LISTAGG(n.name || ' ' || s.processor_type_id || ' ' || s.pvu, ', ')"
				+ " WITHIN GROUP (ORDER BY n.name) FROM adm.server_coretype_rel_current s JOIN adm.node n ON n.id = s.node_id"
				+ " WHERE n.name IN ('IBM,0D980', 'W981')"));
	}

	/**
	 * The report's guest uuid holds the same hex pairs as the serial number of scan 975, and the
	 * assertions expect that guest on the node of agent 975.
	 */
	@Test
	void vmManagerScansPutTheScannedGuestsOnTheirHostsAndUpdateThemOnTheNextScan() throws Exception {
		// a VMware guest scanned by its agent, then two reports of its vCenter: the guest moves to another host
		scan(975, "tlm_hw_1733700000.xml", "<ComponentID><Manufacturer>VMware, Inc.</Manufacturer><Product>VMware Virtual Platform</Product>"
				+ "<SerialNumber>VMware-42 11 22 33 44 55 66 77-88 99 aa bb cc dd ee ff</SerialNumber></ComponentID>"
				+ cpu("Intel", "Xeon", "E5", 2, 2) + "<Lpar><LparOnlineProcessorCount>2</LparOnlineProcessorCount></Lpar>"
				+ "<OperatingSystem><Type>Linux</Type><OsArch>x86_64</OsArch></OperatingSystem>"
				+ "<VirtualMachineGuest><HypervisorType>VMware</HypervisorType></VirtualMachineGuest>");
		// Computer 976 only uploads the VM manager reports; it has no capacity scan of its own.
		db.sql("INSERT INTO dbo.computers_persistent (id, datasource_id, remote_id, last_seen) VALUES (976, 97, 976, CURRENT_TIMESTAMP)");
		// The report times step forward (3 minutes back, then 1), so the second report is the
		// newer one.
		Instant now = Instant.now();
		report(976, 1, now.minus(3, ChronoUnit.MINUTES), "esx1", 28, "esx2");
		// The capacity scan import runs first, so agent 975 already has its node when the VM
		// manager reports are read.
		run(CitScanImportStep.class);
		run(VmManagersScanImportStep.class);

		// The internal id of the manager whose remote id is 1, the id attribute of the report.
		String m1 = "(SELECT id FROM sam.vm_managers WHERE vmmanager_remote_id = 1)";
		String guestHost = "SELECT n.name || ' ' || (SELECT vmmanager_remote_id FROM sam.vm_managers WHERE id = n.vm_manager_id) FROM"
				+ " adm.computer_hw c JOIN adm.node n ON n.id = c.node_id WHERE c.computer_id = 975";
		// The node name is the host's serial number, which host() builds as "S-" plus the host
		// name.
		assertEquals("S-esx1 1", db.value(guestHost));
		// Cluster cores are 28 here, from the one host listed in the cluster.
		assertEquals("Cluster-A 28 S-esx1", db.value("SELECT c.name || ' ' || c.cores_count || ' ' || LISTAGG(n.name, ' ') WITHIN GROUP"
				+ " (ORDER BY n.name) FROM adm.cluster c JOIN adm.node_clust_rel r ON r.cluster_id = c.id JOIN adm.node n ON n.id = r.node_id"
				+ " WHERE c.vm_manager_id = " + m1 + " GROUP BY c.name, c.cores_count"));

		// The guest moves to esx2 with 32 cores, and esx1 now holds only the guest without an
		// agent.
		report(976, 2, now.minus(1, ChronoUnit.MINUTES), "esx2", 32, "esx1");
		run(VmManagersScanImportStep.class);

		assertEquals("S-esx2 1", db.value(guestHost));
		// One cluster, two nodes and one manager row: the second report reuses its manager and
		// cluster instead of adding new ones.
		assertEquals("1 2 1", db.value("SELECT (SELECT COUNT(*) FROM adm.cluster WHERE vm_manager_id = " + m1 + ") || ' ' || (SELECT COUNT(*)"
				+ " FROM adm.node WHERE vm_manager_id = " + m1 + ") || ' ' || (SELECT COUNT(*) FROM sam.vm_managers WHERE vmmanager_remote_id = 1)"));
		// 32 cores of esx2 plus 28 of esx1 give 60.
		assertEquals("Cluster-A 60", db.value("SELECT name || ' ' || cores_count FROM adm.cluster WHERE vm_manager_id = " + m1));
		// The relation on esx1 is kept with an end time, and a second one is added for esx2.
		assertEquals("2", db.value("SELECT COUNT(*) FROM adm.agt_vm_rel WHERE agent_id = 975 AND vm_id IN (SELECT v.id FROM adm.vm v"
				+ " JOIN adm.node n ON n.id = v.node_id WHERE n.vm_manager_id = " + m1 + ")"));
		// Only the esx2 relation is still open.
		assertEquals("1", db.value("SELECT COUNT(*) FROM adm.agt_vm_rel WHERE agent_id = 975 AND end_time > CURRENT_TIMESTAMP"));
	}

	/**
	 * Each upload() deletes the uploader's earlier file rows in datasource_files_scd, so every run
	 * below sees only the newest report of computer 979.
	 */
	@Test
	void vmManagerScansSkipDuplicatedGuestsTakeHostsOutOfTheirClusterAndUpdateGuestProcessors() throws Exception {
		// manager 2 reports the guest of agent 978 on two hosts of its cluster; then host esxb alone in the
		// cluster and esxa standalone, both still reporting the guest; then the guest with more processors
		scan(978, "tlm_hw_1733700000.xml", "<ComponentID><Manufacturer>VMware, Inc.</Manufacturer><Product>VMware Virtual Platform</Product>"
				+ "<SerialNumber>VMware-42 21 22 33 44 55 66 77-88 99 aa bb cc dd ee 78</SerialNumber></ComponentID>"
				+ cpu("Intel", "Xeon", "E5", 2, 2) + "<Lpar><LparOnlineProcessorCount>2</LparOnlineProcessorCount></Lpar>"
				+ "<OperatingSystem><Type>Linux</Type><OsArch>x86_64</OsArch></OperatingSystem>"
				+ "<VirtualMachineGuest><HypervisorType>VMware</HypervisorType></VirtualMachineGuest>");
		db.sql("INSERT INTO dbo.computers_persistent (id, datasource_id, remote_id, last_seen) VALUES (979, 97, 979, CURRENT_TIMESTAMP)");
		String guest = "<GuestLayer uuid=\"42212233-4455-6677-8899-aabbccddee78\" vpCount=\"2\" virtualTechnology=\"VMWARE_V_SPHERE\"/>";
		Instant now = Instant.now();
		// The guest is on both hosts. The assertions expect it on S-esxa only, and cluster cores
		// of 16 + 32 = 48.
		vmmanReport(979, 2, 1, now.minus(5, ChronoUnit.MINUTES), "<ClusterLayer id=\"domain-c2\" name=\"Cluster-B\">" + host("esxa", 16, guest)
				+ host("esxb", 32, guest) + "</ClusterLayer>");
		run(CitScanImportStep.class);
		run(VmManagersScanImportStep.class);

		String guestHost = "SELECT n.name FROM adm.agt_vm_rel r JOIN adm.vm v ON v.id = r.vm_id JOIN adm.node n ON n.id = v.node_id"
				+ " WHERE r.agent_id = 978 AND r.end_time > CURRENT_TIMESTAMP";
		String clusterNodes = "SELECT c.cores_count || ' ' || LISTAGG(n.name || CASE WHEN r.end_time > CURRENT_TIMESTAMP THEN '' ELSE '-' END, ' ')"
				+ " WITHIN GROUP (ORDER BY n.name) FROM adm.cluster c JOIN adm.node_clust_rel r ON r.cluster_id = c.id JOIN adm.node n"
				+ " ON n.id = r.node_id WHERE c.name = 'Cluster-B' GROUP BY c.cores_count";
		assertEquals("S-esxa", db.value(guestHost));
		assertEquals("48 S-esxa S-esxb", db.value(clusterNodes));

		// esxb stays in the cluster while esxa stands alone. The guest is expected to move to
		// S-esxb, and the relation of S-esxa to the cluster is ended, leaving 32 cores.
		vmmanReport(979, 2, 2, now.minus(3, ChronoUnit.MINUTES), "<ClusterLayer id=\"domain-c2\" name=\"Cluster-B\">" + host("esxb", 32, guest)
				+ "</ClusterLayer>" + host("esxa", 16, guest));
		run(VmManagersScanImportStep.class);

		assertEquals("S-esxb", db.value(guestHost));
		assertEquals("32 S-esxa- S-esxb", db.value(clusterNodes));
		// "\"2\"" occurs only in vpCount of the guest string, so only the processor count changes:
		// 2 to 4.
		vmmanReport(979, 2, 3, now.minus(1, ChronoUnit.MINUTES), "<ClusterLayer id=\"domain-c2\" name=\"Cluster-B\">"
				+ host("esxb", 32, guest.replace("\"2\"", "\"4\"")) + "</ClusterLayer>");
		run(VmManagersScanImportStep.class);
		// then a report without its processor count: one core
		vmmanReport(979, 2, 4, now, "<ClusterLayer id=\"domain-c2\" name=\"Cluster-B\">" + host("esxb", 32, guest.replace("\"2\"", "\"0\""))
				+ "</ClusterLayer>");
		// Measures on S-esxb by start time: vpCount 2 gives 200 (ended), 4 gives 400 (ended), and
		// 0 gives 100, counted as one core.
		run(VmManagersScanImportStep.class);

		// the guest's new virtual processors update its measure on the same layer, it is not moved again
		assertEquals("2 200- 400- 100", db.value("SELECT (SELECT COUNT(*) FROM adm.agt_vm_rel WHERE agent_id = 978) || ' ' || LISTAGG(m.quantity"
				+ " || CASE WHEN m.end_time > CURRENT_TIMESTAMP THEN '' ELSE '-' END, ' ') WITHIN GROUP (ORDER BY m.start_time) FROM adm.measure m"
				+ " JOIN adm.vm v ON v.id = m.target_id JOIN adm.node n ON n.id = v.node_id WHERE m.agent_id = 978 AND n.name = 'S-esxb'"));
		// the hosts' sockets choose the processor type the agent saw
		assertEquals("S-esxa 9701 70, S-esxb 9701 70", db.value("SELECT LISTAGG(n.name || ' ' || s.processor_type_id || ' ' || s.pvu, ', ')"
				+ " WITHIN GROUP (ORDER BY n.name) FROM adm.server_coretype_rel_current s JOIN adm.node n ON n.id = s.node_id"
				+ " WHERE n.name IN ('S-esxa', 'S-esxb')"));
	}

	/**
	 * A coresPerChip of 0 is written as Unknown rather than as 0. threads fills
	 * ActiveProcessorCount.
	 */
	private static String cpu(String vendor, String family, String type, int coresPerChip, int threads) {
		return "<PhysicalProcessor><Manufacturer>" + vendor + "</Manufacturer><Family>" + family + "</Family><Type>" + type + "</Type>"
				+ "<CorePerPackageCount>" + (coresPerChip == 0 ? "Unknown" : coresPerChip) + "</CorePerPackageCount>"
				+ "<ActiveProcessorCount>" + threads + "</ActiveProcessorCount></PhysicalProcessor>";
	}

	/** A computer and its capacity scan archive with one hardware scan. */
	private static void scan(long computer, String name, String groups) throws Exception {
		// The computer id is also its remote id, in data source 97.
		db.sql("INSERT INTO dbo.computers_persistent (id, datasource_id, remote_id, last_seen) VALUES (" + computer + ", 97, " + computer
				+ ", CURRENT_TIMESTAMP)");
		// The hardware row exists before the import, as for a computer already known.
		db.sql("INSERT INTO adm.computer_hw (computer_id, hostname, creation_time) VALUES (" + computer + ", 'c" + computer + "', CURRENT_TIMESTAMP)");
		// The file id is the computer id, so each computer can take only one capacity scan.
		upload(computer, computer, "cit_capacity_0_" + computer + "_tlm_hw.zip", name, "<Hardware>" + groups + "</Hardware>");
	}

	/**
	 * A capacity report of VM manager 1 (the XML the data collector writes) uploaded by the computer: one
	 * cluster, a host with the guest of computer 975 and another with a guest without an agent.
	 */
	private static void report(long computer, long upload, Instant time, String guestHost, int guestHostCores, String otherHost) throws Exception {
		// The same hex digits as the serial number of scan 975.
		String uuid = "42112233-4455-6677-8899-aabbccddeeff";
		vmmanReport(computer, 1, upload, time, "<ClusterLayer id=\"domain-c1\" name=\"Cluster-A\">"
				+ host(guestHost, guestHostCores, "<GuestLayer uuid=\"" + uuid + "\" vpCount=\"2\" virtualTechnology=\"VMWARE_V_SPHERE\"/>")
				+ host(otherHost, 28, "<GuestLayer uuid=\"4201aaaa-bbbb-cccc-dddd-eeeeffff0001\" vpCount=\"4\" virtualTechnology=\"VMWARE_V_SPHERE\"/>")
				+ "</ClusterLayer>");
	}

	/** A capacity report of the VM manager with the layers given, uploaded by the computer. */
	private static void vmmanReport(long computer, long manager, long upload, Instant time, String layers) throws Exception {
		// Instant.toString gives ISO-8601 time in UTC for the timestamp attribute.
		String xml = "<CapacityReport id=\"" + manager + "\" protocolVersion=\"1\" source=\"STDC\" reportType=\"FULL\" timestamp=\"" + time
				+ "\"><virtualTechnology>VMware vSphere</virtualTechnology><url>https://vc" + manager + ".test/sdk</url>"
				+ "<sharedCredentials>false</sharedCredentials><status>OK</status>" + layers + "</CapacityReport>";
		// The file id is computer × 10 + upload, for example 976 and upload 2 give 9762. This
		// keeps the ids of successive reports apart from each other and from scan ids.
		upload(computer, computer * 10 + upload, "vmman_scan_" + manager + "_" + upload + "_1_1_vmman.zip", "vmman_scan_" + manager + "_"
				+ time.getEpochSecond() + ".xml", xml);
	}

	private static String host(String name, int cores, String guests) {
		// substring(3) drops the first three characters, so "esx1" yields "1". Names must be at
		// least three characters long, and names that differ only in their first three characters
		// get the same uuid.
		return "<HostLayer uuid=\"4c4c4544-0000-0000-0000-00000000" + name.substring(3) + "00\" name=\"" + name + "\" serialNumber=\"S-" + name
				+ "\" vendor=\"Dell Inc.\" model=\"R740\" cpuModel=\"Intel(R) Xeon(R) CPU E5\" cpuCount=\"2\" coresCount=\"" + cores + "\">"
				+ guests + "</HostLayer>";
	}

	/** Writes a zip archive with one file into the local copy folder and lists it as the computer's upload. */
	private static void upload(long computer, long id, String archive, String name, String content) throws Exception {
		// Built in memory so the SHA-1 and size are taken from exactly the bytes written to disk.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(name));
			out.write(content.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		// Read only after the try block: closing the stream writes the zip's central directory,
		// and bytes taken before that would be an incomplete archive.
		byte[] bytes = zip.toByteArray();
		Files.write(COPIES.resolve(archive), bytes);
		// Lowercase hex, inserted below as a binary literal X'…'.
		String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
		// Only the file versions are removed; the persistent file rows of earlier uploads stay.
		db.sql("DELETE FROM dbo.datasource_files_scd WHERE id IN (SELECT id FROM dbo.datasource_files_persistent WHERE computer_id = "
				+ computer + ")");
		db.sql("INSERT INTO dbo.datasource_files_persistent (id, computer_id, file_name) VALUES (" + id + ", " + computer + ", '" + archive + "')");
		// The full path is relative to the sha1 folder, which is the parent of COPIES.
		db.sql("INSERT INTO dbo.datasource_files_scd (id, full_path, file_size, sha1, sequence) VALUES (" + id + ", '/capacityScanJobsTest/"
				+ archive + "', " + bytes.length + ", X'" + sha1 + "', " + id + ")");
	}

	/** Runs the step through the import service and checks it succeeded. */
	private JSONObject run(Class<?> step) {
		// A config with one enabled step; its id is the simple class name.
		Response response = resource.postStartEtlService("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ETLconfig><processSteps>"
				+ "<process classname=\"" + step.getName() + "\" enable=\"true\" id=\"" + step.getSimpleName() + "\">"
				+ "<parameters/></process></processSteps></ETLconfig>");
		JSONObject status = (JSONObject) response.getEntity();
		// On failure the status JSON is shown as the message.
		assertEquals(200, response.getStatus(), String.valueOf(status));
		// Compared as objects after boxing, so the value must be an Integer 1; a Long 1 would not
		// be equal.
		assertEquals(1, status.get("completed"));
		return status;
	}
}
