/*
 * Runs the PDF report generator on a parameters file in which each line is one setting. The first
 * test builds every input in a temp directory, calls main in-process and reads the resulting PDF
 * back with PDFBox. The second test starts a separate JVM so that it can observe the exit code and
 * output for a file that is too short.
 */
package com.ibm.license.mgmt.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	@TempDir
	Path dir;

	/**
	 * Each list entry becomes one line of the parameters file, in UTF-8.
	 */
	private Path writeParameters(String name, List<String> lines) throws Exception {
		return Files.write(dir.resolve(name), lines, StandardCharsets.UTF_8);
	}

	@Test
	void turnsReportCsvIntoPdf() throws Exception {
		// The quoted "WebSphere, ND" field checks that a comma inside quotes stays part of one
		// cell and is not split.
		Path csv = Files.writeString(dir.resolve("report.csv"),
				"Product,Metric,Quantity\nDB2 Enterprise,PVU,140\n\"WebSphere, ND\",RVU,12\n");
		Path logo = dir.resolve("logo.png");
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", logo.toFile());
		Path font = dir.resolve("font.ttf");
		// Copies the TrueType font that ships inside the PDFBox jar, so the test needs no font
		// installed on the machine.
		try (InputStream in = PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
			Files.copy(in, font, StandardCopyOption.REPLACE_EXISTING);
		}
		Path pdf = dir.resolve("out.pdf");
		// Thirteen lines: input, output, paper size, orientation, locale, logo, font, then text
		// lines including an empty twelfth line. The error test below shows that twelve is the
		// minimum.
		Path params = writeParameters("params.txt", List.of(csv.toString(), pdf.toString(), "a4", "landscape", "en-US",
				logo.toString(), font.toString(), "License Metric Tool", "9.2", "Metric Report", "Rows: 2", "",
				"Period: November"));

		Main.main(new String[] { params.toString() });

		try (PDDocument document = PDDocument.load(pdf.toFile())) {
			String text = new PDFTextStripper().getText(document);
			assertTrue(text.contains("Metric Report"), text);
			assertTrue(text.contains("Period: November"), text);
			assertTrue(text.contains("DB2 Enterprise"), text);
			assertTrue(text.contains("WebSphere, ND"), text);
		}
	}

	@Test
	void parametersFileWithTooFewLinesEndsWithExitCodeOne() throws Exception {
		Path params = writeParameters("short.txt", List.of("in.csv", "out.pdf", "a4"));
		// A child JVM from the same java.home and class path is used, because an exit code can
		// only be read from a separate process.
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), Main.class.getName(), params.toString())
				.redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		assertEquals(1, process.waitFor());
		// The message reports the three lines supplied against the minimum of twelve.
		assertTrue(output.contains("Not enough lines in parameters file: got 3, expected at least 12"), output);
	}
}
