/*
 * Runs the Runner program in its own JVM, once per command, with system properties pointing its
 * home, service name and inventory at a fresh temporary directory copied from the shipped home.
 * Each test then checks the output, exit codes and files under config, upload, keydb and logs.
 * makeHome writes an inventory of one host with one VM and the configuration of manager 1, so
 * -runonce produces one report. Xen and oVirt servers are started in-process on free ports, with a
 * configuration file pointing at each. A test that needs the service starts it as a background
 * process and drives it through further runs.
 */
package com.ibm.license.mgmt.datacollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.ilmt.common.encryption.EncryptionUtils;
import com.ibm.ilmt.core.util.vmmanager.VMManagerConstants.ConnectionStatus;
import com.ibm.license.mgmt.datacollector.common.CollectorCodes.ExitCode;
import com.xensource.standin.XenServerStandIn;

/** The data collector program run as a user runs it, on a home directory made from the shipped one. */
class RunnerTest {

	/**
	 * Configuration of manager 1 with a plain password, which the program encrypts on first read.
	 * Tests derive other managers by replacing the id, URL host or type in this text.
	 */
	private static final String VM_MANAGER = "vmm_id=1\nvmm_url=https://vc1.lab.test/sdk\nvmm_login=admin\nvmm_password=secret\nvmm_type=1\n";

	/**
	 * JUnit makes a new directory for each test, so no files carry over between tests.
	 */
	@TempDir
	Path home;

	/**
	 * Set by each call to run, since run returns only the output.
	 */
	private int exitCode;

	/**
	 * Builds the command line from the running JVM's java launcher and the test class path, so the
	 * child runs the same classes. The service name is read from test.service.name each time this
	 * is called; only installAndRemoveCheckTheServiceScriptFirst sets that property, and it clears
	 * it again.
	 */
	private List<String> command(String... arguments) {
		List<String> line = new ArrayList<>(List.of(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Dcom.vmware.vim25.inventory=" + home.resolve("vcenter.xml"),
				"-Dcom.ibm.license.mgmt.datacollector.home.path=" + home,
				"-Dcom.ibm.license.mgmt.datacollector.service.name=" + System.getProperty("test.service.name", "vmmansvc"),
				"-cp", System.getProperty("java.class.path"), Runner.class.getName()));
		line.addAll(List.of(arguments));
		return line;
	}

	/** @return the output of the program; its exit code is in {@link #exitCode} */
	private String run(String... arguments) throws Exception {
		// Error output is merged into standard output, so one stream holds both.
		Process process = new ProcessBuilder(command(arguments)).redirectErrorStream(true).start();
		// Reading the whole output before waitFor keeps the child from blocking on a full pipe;
		// readAllBytes returns only once the child closes its output.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		exitCode = process.waitFor();
		return output;
	}

	/**
	 * Returns the exception text instead of throwing, so it can be used inside an assertion
	 * message.
	 */
	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (java.io.IOException e) {
			return e.toString();
		}
	}

	private String config(String name) throws Exception {
		return Files.readString(home.resolve("config").resolve(name));
	}

	/**
	 * The trailing underscore in the prefix keeps id 1 from also matching reports of id 10, whose
	 * names start vmman_scan_10_.
	 */
	private File[] reports(String id) {
		return home.resolve("upload").toFile().listFiles((dir, name) -> name.startsWith("vmman_scan_" + id + "_"));
	}

	@BeforeEach
	void makeHome() throws Exception {
		// A relative path, so the tests must run with the project root as the working directory.
		Path shipped = Paths.get("src/main/resources/datacollector-home");
		try (Stream<Path> files = Files.walk(shipped)) {
			// Files.walk yields each directory before its contents, so every target directory
			// exists before files are copied into it; the root itself maps to home, which already
			// exists.
			for (Path file : files.collect(Collectors.toList())) {
				Path target = home.resolve(shipped.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target);
				}
			}
		}
		// One host with 2 packages and 32 cores and one VM with 4 CPUs, which the report must show
		// as coresCount 32 and vpCount 4.
		Files.writeString(home.resolve("vcenter.xml"), "<vcenter url=\"https://vc1.lab.test/sdk\" user=\"admin\" password=\"secret\">"
				+ "<cluster name=\"Cluster-A\"><host name=\"esx1\" uuid=\"4c4c4544-0042-3510-8056-b4c04f4e4c31\" cpuPackages=\"2\" cpuCores=\"32\">"
				+ "<vm name=\"db01\" uuid=\"4211a3b4-1111-2222-3333-444455556666\" cpus=\"4\"/></host></cluster></vcenter>");
		Files.writeString(home.resolve("config/vmmconf_1.properties"), VM_MANAGER);
	}

	@Test
	void runOnceWritesTheCapacityReportOfTheVCenter() throws Exception {
		String output = run("-runonce");

		// The expected counts are also passed as the failure message, so a failure prints what the
		// program said.
		assertTrue(output.contains("was collected"), output);
		File[] reports = reports("1");
		assertEquals(1, reports.length, output);
		String report = Files.readString(reports[0].toPath());
		assertTrue(report.contains("<status>OK</status>"), report);
		assertTrue(report.contains("coresCount=\"32\"") && report.contains("vpCount=\"4\""), report);
		// After reading the configuration, the program writes it back with the password encrypted.
		assertFalse(config("vmmconf_1.properties").contains("vmm_password=secret"), "the password is stored encrypted");
	}

	@Test
	void runWithoutServiceIsStatusReloadedAndStoppedFromAnotherProcess() throws Exception {
		int port;
		// Binding port 0 finds a free port; the socket is closed again so the service can bind
		// that port.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Path main = home.resolve("config/vmmmainconf.properties");
		// The replacement changes the port only if the shipped main configuration holds that exact
		// line.
		Files.writeString(main, Files.readString(main).replace("vmm_rmi_port=9420", "vmm_rmi_port=" + port));
		run("-status"); // makes the key stores, which a client started with the service would make as well
		// Output goes to service.out, so it can be shown if the service never reports that it is
		// running.
		Process service = new ProcessBuilder(command("-runwithoutservice")).redirectErrorStream(true)
				.redirectOutput(home.resolve("service.out").toFile()).start();
		try {
			// Starting at -1 makes the loop run at least once. It polls every half second, up to
			// 60 times, until -testrunningstatus exits 0.
			exitCode = -1;
			for (int i = 0; i < 60 && exitCode != 0; i++) {
				Thread.sleep(500);
				run("-testrunningstatus");
			}
			// The supplier builds the message only on failure, from the service output and its
			// log.
			assertEquals(0, exitCode, () -> "running: " + read(home.resolve("service.out")) + read(home.resolve("logs/vmman.log")));
			String status = run("-status");
			assertTrue(status.contains("vmmconf_1.properties") && status.contains("Status: OK"), status);

			// Manager 2 copies manager 1's URL and is added while the service runs. After
			// -reloadconfig the service collects it, and its report shows DUPLICATED_ADDRESS
			// because manager 1 already uses that address.
			Files.writeString(home.resolve("config/vmmconf_2.properties"), VM_MANAGER.replace("vmm_id=1", "vmm_id=2"));
			String reload = run("-reloadconfig");
			assertEquals(0, exitCode, reload);
			// Waits up to 40 times 250 ms for the report of manager 2 to appear.
			for (int i = 0; i < 40 && reports("2").length == 0; i++) {
				Thread.sleep(250);
			}
			assertTrue(Files.readString(reports("2")[0].toPath()).contains("<status>DUPLICATED_ADDRESS</status>"));

			String stop = run("-stop");
			assertEquals(0, exitCode, stop);
			// After -stop the background JVM must end by itself within 30 seconds with exit value
			// 0; a second -stop then finds no service and prints CODSV0040E.
			assertTrue(service.waitFor(30, TimeUnit.SECONDS), "the service ended");
			assertEquals(0, service.exitValue());
			assertTrue(run("-stop").contains("CODSV0040E"), "not running any more");
		} finally {
			// Ends the background JVM if an assertion failed before -stop reached it.
			service.destroy();
		}
	}

	@Test
	void forceDataCollectionWritesAReportTheTransferPeriodWouldSkip() throws Exception {
		run("-runonce");
		run("-runonce");
		// The second run finds nothing changed, so it writes no new file within the transfer
		// period.
		assertEquals(1, reports("1").length, "an unchanged report is not written again within the transfer period");

		Thread.sleep(1000);
		// Forcing collection for id 1 writes a report anyway, giving two files.
		String output = run("-forcedatacollection", "1");

		assertEquals(0, exitCode, output);
		assertEquals(2, reports("1").length, output);
	}

	@Test
	void testConnectionByIdExitsWithTheConnectionStatus() throws Exception {
		// Manager 2's URL names a host that does not resolve.
		Files.writeString(home.resolve("config/vmmconf_2.properties"),
				VM_MANAGER.replace("vmm_id=1", "vmm_id=2").replace("vc1.lab.test", "vc9.lab.test"));

		String output = run("-testconnectionbyid", "1");
		assertEquals(0, exitCode, output);
		assertTrue(output.contains("CODUI0046I"), output);

		output = run("-testconnectionbyid", "2");
		// The exit code is the ordinal of the ConnectionStatus found, so testing manager 2 yields
		// UNKNOWN_HOST's ordinal.
		assertEquals(ConnectionStatus.UNKNOWN_HOST.ordinal(), exitCode, output);
	}

	/** A Xen server stand-in with two hosts of pool p1; h1 runs hyper-threading, the control domain and a halted guest. */
	private XenServerStandIn startXen() throws Exception {
		Path inventory = home.resolve("xen.properties");
		Files.writeString(inventory, String.join("\n", "login=root", "password=secret", "pool.p1.master=h1",
				"host.h1.uuid=9f1c2a77-0000-0000-0000-000000000001", "host.h1.hostname=xen1", "host.h1.cpu_info.socket_count=2",
				"host.h1.cpu_info.flags=fpu ht sse", "host.h1.host_CPUs=[c1,c2,c3,c4,c5,c6,c7,c8]", "host.h1.resident_VMs=[dom0,vm1,vm2]",
				"host.h1.API_version_major=2", "host.h1.API_version_minor=16", "host.h1.software_version.product_version=8.1.0",
				"host.h1.bios_strings.system-serial-number=SRV1", "host.h2.software_version.product_version=8.1.0", "host.h2.bios_strings.system-serial-number=SRV2",
				"host.h2.uuid=9f1c2a77-0000-0000-0000-000000000002",
				"host.h2.cpu_info.socket_count=1", "host.h2.cpu_info.flags=fpu", "host.h2.host_CPUs=[d1,d2]", "host.h2.resident_VMs=[vm3]",
				"VM.dom0.uuid=0a0a0a0a-0000-0000-0000-000000000000", "VM.dom0.power_state=Running", "VM.dom0.is_control_domain=true", "VM.dom0.metrics=m1",
				"VM.vm1.uuid=4e5f6a7b-0000-0000-0000-000000000001", "VM.vm1.power_state=Running", "VM.vm1.is_control_domain=false", "VM.vm1.metrics=m1",
				"VM.vm2.uuid=4e5f6a7b-0000-0000-0000-000000000002", "VM.vm2.power_state=Halted", "VM.vm2.is_control_domain=false", "VM.vm2.metrics=m1",
				"VM.vm3.uuid=4e5f6a7b-0000-0000-0000-000000000003", "VM.vm3.power_state=Running", "VM.vm3.is_control_domain=false", "VM.vm3.metrics=m3",
				"VM_metrics.m1.VCPUs_number=4", "VM_metrics.m3.VCPUs_number=2"));
		// Port 0 lets the server choose a free port, read back through getPort for manager 2's
		// URL; callers must stop it.
		XenServerStandIn xen = new XenServerStandIn(0, inventory.toString());
		Files.writeString(home.resolve("config/vmmconf_2.properties"), "vmm_id=2\nvmm_url=http://localhost:" + xen.getPort()
				+ "\nvmm_login=root\nvmm_password=secret\nvmm_type=4\n");
		return xen;
	}

	@Test
	void testConnectionByIdLogsIntoXenAndAWrongPasswordIsInvalidCredentials() throws Exception {
		XenServerStandIn xen = startXen();
		try {
			String output = run("-testconnectionbyid", "2");
			assertEquals(0, exitCode, output);
			assertTrue(output.contains("CODUI0046I"), output);

			Path file = home.resolve("config/vmmconf_2.properties");
			// The configuration is read again on each run, so the wrong password takes effect at
			// once.
			Files.writeString(file, "vmm_id=2\nvmm_url=http://localhost:" + xen.getPort() + "\nvmm_login=root\nvmm_password=wrong\nvmm_type=4\n");
			output = run("-testconnectionbyid", "2");
			assertEquals(ConnectionStatus.INVALID_CREDENTIALS.ordinal(), exitCode, output);
		} finally {
			xen.stop();
		}
	}

	@Test
	void runOnceWritesTheXenHostsWithTheirRunningGuests() throws Exception {
		XenServerStandIn xen = startXen();
		try {
			String output = run("-runonce");

			String report = Files.readString(reports("2")[0].toPath());
			assertTrue(report.contains("<status>OK</status>") && report.contains("<virtualTechnology>Xen</virtualTechnology>"), output + report);
			// Trace: h1 has 8 host CPUs and the ht flag, so its 8 threads are halved to coresCount
			// 4 on 2 sockets; h2 has 2 CPUs and no ht, giving coresCount 2 on 1 socket.
			assertTrue(report.contains("cpuCount=\"2\" coresCount=\"4\"") && report.contains("cpuCount=\"1\" coresCount=\"2\""), "hyper-threads halve the cores: " + report);
			// vm1 takes 4 VCPUs from metrics m1 and vm3 takes 2 from m3, each reported under its
			// own UUID.
			assertTrue(report.contains("000000000001\" vpCount=\"4\"") && report.contains("000000000003\" vpCount=\"2\""), report);
			// dom0 is the control domain and vm2 is halted, so neither UUID may appear even though
			// both are resident on h1.
			assertFalse(report.contains("0a0a0a0a") || report.contains("4e5f6a7b-0000-0000-0000-000000000002"), "no control domain or halted guest: " + report);
		} finally {
			xen.stop();
		}
	}

	@Test
	void passwdSetsTheEncryptedPasswordTheManagerChecks() throws Exception {
		Path file = home.resolve("config/vmmconf_1.properties");
		// The lock flag is set so the test can check that -passwd clears it.
		Files.writeString(file, VM_MANAGER.replace("secret", "old") + "vmm_communication_locked=true\n");

		// A wrong password is still stored and the run still exits 0; only the following
		// connection test fails, with INVALID_CREDENTIALS as the exit code and CODVM0003E in the
		// output.
		run("-passwd", file.toString(), "wrong");
		assertEquals(0, exitCode);
		assertTrue(config("vmmconf_1.properties").contains("vmm_communication_locked=false"));
		String output = run("-testconnectionbyid", "1");
		assertEquals(ConnectionStatus.INVALID_CREDENTIALS.ordinal(), exitCode, output);
		assertTrue(output.contains("CODVM0003E"), output);

		run("-passwd", file.toString(), "secret");
		// The correct password is stored encrypted, so its plain text no longer appears and the
		// connection test exits 0.
		assertFalse(config("vmmconf_1.properties").contains("secret"));
		run("-testconnectionbyid", "1");
		assertEquals(0, exitCode);
	}

	@Test
	void installAndRemoveCheckTheServiceScriptFirst() throws Exception {
		// With no service script present, -remove still exits 0 and prints CODSV0012I.
		String output = run("-remove");
		assertEquals(0, exitCode, output);
		assertTrue(output.contains("CODSV0012I"), output);

		// the service script /etc/init.d/<name>: a name leading to an existing file counts as installed
		Path script = Files.createFile(home.resolve("vmmansvc"));
		// The leading ../.. climbs out of the script directory, so a script at /tmp/x/vmmansvc
		// gives the name ../../tmp/x/vmmansvc, which leads back to that file.
		System.setProperty("test.service.name", "../.." + script);
		try {
			output = run("-install");
		} finally {
			// Cleared in finally, so later commands in the same JVM use the default service name
			// again.
			System.clearProperty("test.service.name");
		}
		assertEquals(0, exitCode, output);
		assertTrue(output.contains("CODSV0013I"), output);
	}

	@Test
	void upgradeAddsWhatOlderConfigurationFilesLack() throws Exception {
		// The main file is cut down to the polling interval alone, and manager 2 is given type 2.
		// -upgrade must add vm_managers_uniqueness=url to the main file, an empty communication
		// interface for type 1, and 1 for type 2.
		Files.writeString(home.resolve("config/vmmmainconf.properties"), "vmm_polling_time_interval=30\n");
		Files.writeString(home.resolve("config/vmmconf_2.properties"),
				VM_MANAGER.replace("vmm_id=1", "vmm_id=2").replace("vmm_type=1", "vmm_type=2"));

		String output = run("-upgrade");

		assertEquals(0, exitCode, output);
		assertTrue(config("vmmmainconf.properties").contains("vm_managers_uniqueness=url"));
		assertTrue(config("vmmconf_1.properties").contains("vmm_communication_interface=\n"));
		assertTrue(config("vmmconf_2.properties").contains("vmm_communication_interface=1"), "Hyper-V reads over WMI");
	}

	@Test
	void convertKeystoreMovesTheJceksEntriesToPkcs12() throws Exception {
		// Gives home a java/jre/bin that is the running JVM's bin directory, by symbolic link.
		Path bin = Files.createDirectories(home.resolve("java/jre"));
		Files.createSymbolicLink(bin.resolve("bin"), Paths.get(System.getProperty("java.home"), "bin"));
		char[] password = EncryptionUtils.getRandom().toCharArray();
		KeyStore old = KeyStore.getInstance("JCEKS");
		// A JCEKS store holding one certificate entry, saved as keys.jceks under keydb; afterwards
		// the converted store must open with this same password.
		old.load(null, password);
		old.setCertificateEntry("vc1", selfSigned());
		Files.createDirectories(home.resolve("keydb"));
		try (java.io.OutputStream out = Files.newOutputStream(home.resolve("keydb/keys.jceks"))) {
			old.store(out, password);
		}

		String output = run("-convertkeystore");

		assertEquals(0, exitCode, output);
		// Conversion deletes keys.jceks and writes keys.p12 with the same certificate entry.
		assertFalse(Files.exists(home.resolve("keydb/keys.jceks")));
		KeyStore converted = KeyStore.getInstance("PKCS12");
		try (java.io.InputStream in = Files.newInputStream(home.resolve("keydb/keys.p12"))) {
			converted.load(in, password);
		}
		assertTrue(converted.isCertificateEntry("vc1"));
	}

	@Test
	void keystoreCommandsAddACertificateChangeThePasswordAndRegenerateTheKey() throws Exception {
		Path pem = home.resolve("vc1.pem");
		Files.writeString(pem, "-----BEGIN CERTIFICATE-----\n"
				+ java.util.Base64.getMimeEncoder().encodeToString(selfSigned().getEncoded()) + "\n-----END CERTIFICATE-----\n");
		// Running once first stores the encrypted password and makes the key store; the text is
		// kept so it can be compared after the key is regenerated.
		run("-runonce");
		String encrypted = config("vmmconf_1.properties");

		String output = run("-addcertificate", "vc1", pem.toString());
		assertEquals(0, exitCode, output);
		run("-addcertificate", "vc1", pem.toString());
		// A second add under the same alias fails, with ALIAS_ALREADY_USED_IN_KEYSTORE's ordinal
		// as the exit code.
		assertEquals(ExitCode.ALIAS_ALREADY_USED_IN_KEYSTORE.ordinal(), exitCode);

		// keys.p12 must open with the new password and still hold the certificate added before.
		output = run("-changekeystorepassword", "newpass123");
		assertEquals(0, exitCode, output);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (java.io.InputStream in = Files.newInputStream(home.resolve("keydb/keys.p12"))) {
			keys.load(in, "newpass123".toCharArray());
		}
		assertTrue(keys.isCertificateEntry("vc1"));

		// A new encryption key rewrites the stored password, so the file text changes, yet the
		// connection test still decrypts it and exits 0.
		output = run("-regenerateencryptionkey");
		assertEquals(0, exitCode, output);
		assertFalse(encrypted.equals(config("vmmconf_1.properties")), "the password is encrypted with the new key");
		run("-testconnectionbyid", "1");
		assertEquals(0, exitCode, "the password still reads");
	}

	@Test
	void debugDataZipsConfigurationStatusAndCollectionWithoutPasswords() throws Exception {
		// Running once first creates the status cache and the collection log that -debugdata packs
		// into the zip.
		run("-runonce");

		String output = run("-debugdata");

		assertEquals(0, exitCode, output);
		try (ZipFile zip = new ZipFile(home.resolve("debugData.zip").toFile())) {
			String vmConfig = new String(zip.getInputStream(zip.getEntry("config/vmmconf_1.properties")).readAllBytes(), StandardCharsets.UTF_8);
			// Passwords appear only as asterisks in the zipped configuration.
			assertTrue(vmConfig.contains("vmm_password=********"), vmConfig);
			assertTrue(zip.getEntry("cache/status.xml") != null);
			// The entry sits under the configuration file's name and is named from the manager
			// URL, with the scheme separator and each slash turned into one underscore.
			String collection = new String(zip.getInputStream(zip.getEntry(
					"vmmanagers/vmmconf_1.properties/vmmanager_https_vc1.lab.test_sdk.txt")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(collection.contains("4211a3b4-1111-2222-3333-444455556666"), collection);
		}
	}

	@Test
	void helpListsTheCommandsAndAnUnknownCommandIsRefused() throws Exception {
		String output = run("-help");
		assertEquals(0, exitCode);
		assertTrue(output.contains("-testconnectionbyid <id>") && output.contains("-debugdata"), output);

		output = run("-frobnicate");
		// An unknown command exits with INCORRECT_COMMAND_LINE_PARAMETERS's ordinal and is named
		// in CODSV0064E.
		assertEquals(ExitCode.INCORRECT_COMMAND_LINE_PARAMETERS.ordinal(), exitCode);
		assertTrue(output.contains("CODSV0064E: Unknown command: -frobnicate"), output);
	}

	@Test
	void duplicatedUuidsAreDiscardedAndTheFilterKeepsListedGuests() throws Exception {
		// VMs b and clone report the same UUID, differing only in case, so both are dropped. Of
		// the rest, a is listed in the filter and kept, while c on esx2 is not listed, which
		// leaves esx2 without guests.
		Files.writeString(home.resolve("vcenter.xml"), "<vcenter url=\"https://vc1.lab.test/sdk\" user=\"admin\" password=\"secret\"><cluster name=\"C\">"
				+ "<host name=\"esx1\" uuid=\"4c4c4544-0000-0000-0000-000000000001\" cpuCores=\"8\">"
				+ "<vm name=\"a\" uuid=\"4211a3b4-0000-0000-0000-00000000000a\"/><vm name=\"b\" uuid=\"4211a3b4-0000-0000-0000-00000000000b\"/>"
				+ "<vm name=\"clone\" uuid=\"4211A3B4-0000-0000-0000-00000000000B\"/></host>"
				+ "<host name=\"esx2\" uuid=\"4c4c4544-0000-0000-0000-000000000002\" cpuCores=\"8\"><vm name=\"c\" uuid=\"4211a3b4-0000-0000-0000-00000000000c\"/></host>"
				+ "</cluster></vcenter>");
		// Appending turns on UUID filtering while keeping the shipped main settings.
		Files.writeString(home.resolve("config/vmmmainconf.properties"), "vmm_uuid_filtering_enabled=true\n", java.nio.file.StandardOpenOption.APPEND);
		// The first line is a's UUID written in upper case without dashes, so a being kept shows
		// that filter entries match regardless of case and dashes.
		Files.writeString(home.resolve("config/vmmfilterconf.properties"), "4211A3B400000000000000000000000A\n4211a3b4-0000-0000-0000-00000000000b\n");

		run("-runonce");

		String report = Files.readString(reports("1")[0].toPath());
		assertTrue(report.contains("00000000000a"), report);
		assertFalse(report.contains("00000000000b") || report.contains("00000000000B"), "a UUID two guests report is dropped: " + report);
		assertFalse(report.contains("000000000002"), "a host left without guests is not reported: " + report);
	}

	/** @return the RHEV-M / oVirt stand-in on localhost, serving two hosts of one cluster with three running VMs and one down */
	private com.sun.net.httpserver.HttpServer startRhevm() throws Exception {
		// One cluster with two hosts: kvm1 has v1 up and v2 down; kvm2 has v3 up and v4 migrating.
		Path inventory = Files.writeString(home.resolve("ovirt.xml"), "<rhevm user=\"admin@internal\" password=\"secret\" name=\"oVirt Engine\" "
				+ "vendor=\"ovirt.org\" version=\"4.3.10\"><cluster id=\"c1\" name=\"Default\">"
				+ "<host id=\"h1\" name=\"kvm1\" address=\"kvm1.lab.test\" uuid=\"4c4c4544-0031-3410-8033-b2c04f4a3532\" sockets=\"2\" cores=\"8\">"
				+ "<vm id=\"v1\" name=\"db01\" status=\"up\" cores=\"2\" threads=\"2\" fqdn=\"db01.lab.test\"/><vm id=\"v2\" name=\"old\" status=\"down\"/></host>"
				+ "<host id=\"h2\" name=\"kvm2\" address=\"kvm2.lab.test\" uuid=\"4c4c4544-0031-3410-8033-b2c04f4a3533\" cores=\"12\">"
				+ "<vm id=\"v3\" name=\"web01\" status=\"up\" cores=\"4\"/><vm id=\"v4\" name=\"app01\" status=\"migrating\"/></host>"
				+ "</cluster></rhevm>");
		// Port 0 picks a free port, which callers read through getAddress; callers must stop the
		// server.
		return org.ovirt.standin.RhevmStandIn.start(0, inventory.toFile());
	}

	private void writeRhevmConfig(String id, String url, String password) throws Exception {
		Files.writeString(home.resolve("config/vmmconf_" + id + ".properties"), "vmm_id=" + id + "\nvmm_url=" + url
				+ "\nvmm_login=admin@internal\nvmm_password=" + password + "\nvmm_type=3\n");
	}

	@Test
	void runOnceWritesTheHostsAndVmsOfRhevmThroughApiVersions3And4() throws Exception {
		com.sun.net.httpserver.HttpServer rhevm = startRhevm();
		try {
			String manager = "http://localhost:" + rhevm.getAddress().getPort();
			// Two managers on the same server, one at /api and one at /ovirt-engine/api, so each
			// manager's log must name API version 3 or 4, matching its id.
			writeRhevmConfig("3", manager + "/api", "secret");
			writeRhevmConfig("4", manager + "/ovirt-engine/api", "secret");

			String output = run("-runonce");

			for (String id : new String[] { "3", "4" }) {
				String report = Files.readString(reports(id)[0].toPath());
				assertTrue(report.contains("<status>OK</status>") && report.contains("<ClusterLayer id=\"c1\" name=\"Default\">"), report);
				// Trace: kvm1 has 2 sockets of 8 cores, giving cpuCount 2 and coresCount 2 × 8 =
				// 16.
				assertTrue(report.contains("name=\"kvm1.lab.test\"") && report.contains("cpuCount=\"2\" coresCount=\"16\""), report);
				// v1 has 2 cores of 2 threads each, so vpCount is 4, and its fqdn is used as the
				// host name.
				assertTrue(report.contains("uuid=\"v1\" hostname=\"db01.lab.test\" vpCount=\"4\""), report);
				// Splitting on the tag gives one more piece than there are guests, hence minus
				// one; v1, v3 and the migrating v4 count, and the down v2 does not.
				assertEquals(3, report.split("<GuestLayer").length - 1, "the VM that is down is left out: " + report);
				assertTrue(read(home.resolve("logs/vmman.log_vmmconf_" + id + ".log")).contains("API version: " + id), output);
			}
		} finally {
			rhevm.stop(0);
		}
	}

	@Test
	void testConnectionByIdToRhevmRefusesAWrongPassword() throws Exception {
		com.sun.net.httpserver.HttpServer rhevm = startRhevm();
		try {
			writeRhevmConfig("3", "http://localhost:" + rhevm.getAddress().getPort() + "/api", "secret");
			String output = run("-testconnectionbyid", "3");
			assertEquals(0, exitCode, output);

			writeRhevmConfig("3", "http://localhost:" + rhevm.getAddress().getPort() + "/api", "wrong");
			output = run("-testconnectionbyid", "3");
			assertEquals(ConnectionStatus.INVALID_CREDENTIALS.ordinal(), exitCode, output);
			assertTrue(output.contains("CODVM0003E"), output);
		} finally {
			rhevm.stop(0);
		}
	}

	/**
	 * Makes a fresh self-signed certificate by running keytool from the running JVM into a
	 * temporary PKCS12 file. The file is deleted before keytool runs, because keytool refuses to
	 * write into an existing empty file, and deleted again once the certificate has been read.
	 */
	private static java.security.cert.X509Certificate selfSigned() throws Exception {
		Path store = Files.createTempFile("vc1", ".p12");
		Files.delete(store);
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "vc1", "-keyalg", "RSA", "-dname", "CN=vc1.lab.test", "-keystore", store.toString(),
				"-storepass", "changeit", "-validity", "30").redirectErrorStream(true).start();
		// The output is drained before waitFor so keytool cannot block on a full pipe.
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (java.io.InputStream in = Files.newInputStream(store)) {
			keys.load(in, "changeit".toCharArray());
		}
		Files.delete(store);
		return (java.security.cert.X509Certificate) keys.getCertificate("vc1");
	}
}
