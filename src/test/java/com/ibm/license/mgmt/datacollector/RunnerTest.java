package com.ibm.license.mgmt.datacollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The data collector program run as a user runs it, on a home directory made from the shipped one. */
class RunnerTest {

	@TempDir
	Path home;

	private String run(String... command) throws Exception {
		List<String> line = new java.util.ArrayList<>(List.of(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Dcom.vmware.vim25.inventory=" + home.resolve("vcenter.xml"),
				"-Dcom.ibm.license.mgmt.datacollector.home.path=" + home,
				"-cp", System.getProperty("java.class.path"), Runner.class.getName()));
		line.addAll(List.of(command));
		Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	@Test
	void runOnceWritesTheCapacityReportOfTheVCenter() throws Exception {
		Path shipped = Paths.get("src/main/resources/datacollector-home");
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path file : files.collect(Collectors.toList())) {
				Path target = home.resolve(shipped.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target);
				}
			}
		}
		Files.writeString(home.resolve("vcenter.xml"), "<vcenter url=\"https://vc1.lab.test/sdk\" user=\"admin\" password=\"secret\">"
				+ "<cluster name=\"Cluster-A\"><host name=\"esx1\" uuid=\"4c4c4544-0042-3510-8056-b4c04f4e4c31\" cpuPackages=\"2\" cpuCores=\"32\">"
				+ "<vm name=\"db01\" uuid=\"4211a3b4-1111-2222-3333-444455556666\" cpus=\"4\"/></host></cluster></vcenter>");
		Files.writeString(home.resolve("config/vmmconf_1.properties"),
				"vmm_id=1\nvmm_url=https://vc1.lab.test/sdk\nvmm_login=admin\nvmm_password=secret\nvmm_type=1\n");

		String output = run("-runonce");

		assertTrue(output.contains("was collected"), output);
		File[] reports = home.resolve("upload").toFile().listFiles((dir, name) -> name.startsWith("vmman_scan_1_"));
		assertEquals(1, reports.length, output);
		String report = Files.readString(reports[0].toPath());
		assertTrue(report.contains("<status>OK</status>"), report);
		assertTrue(report.contains("coresCount=\"32\"") && report.contains("vpCount=\"4\""), report);
		assertTrue(!Files.readString(home.resolve("config/vmmconf_1.properties")).contains("vmm_password=secret"),
				"the password is stored encrypted");
	}
}
