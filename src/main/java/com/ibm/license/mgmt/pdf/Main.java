/*
 * Runs the command-line entry point, which takes one argument naming a UTF-8 parameters file. The
 * first twelve lines of that file are fixed positional settings, and any remaining non-empty lines
 * become extra text. The CSV named on the first line supplies a header record and then data rows
 * through one shared iterator. The page size, orientation and locale are converted and passed with
 * the other settings to PDFCreator, whose create call writes the PDF.
 */
package com.ibm.license.mgmt.pdf;

import com.ibm.license.mgmt.pdf.csv.CSVParser;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class Main {
	
	public static void main(String[] args) throws IOException {

		LT.info("Starting PDF generator");
		
		// Any argument count other than one logs every received argument and exits with status 1
		// before any file is opened.
		if (args.length != 1) {
			LT.error("Expected single argument with path to parameters file");
			LT.error("Instead got:");
			for (var i=0; i<args.length; i++) {
				LT.error("arg " + i + ": " + args[i]);
			}
			System.exit(1);
		}
		
		// Removes every double quote, so an argument passed as "C:\My Files\p.txt" with its quotes
		// included opens C:\My Files\p.txt.
		String paramFilename = args[0].replace("\"", "");
		
		var params = new ArrayList<String>();
		
		LT.info("Reading arguments from parameters file: " + paramFilename);
		
		var reader = new BufferedReader(new InputStreamReader(new FileInputStream(paramFilename), "UTF-8"));
		final int PARAMS_NUM = 12;
		
		// Reads at most twelve lines and stops early at end of file. Blank lines still count here,
		// so an empty error line keeps the later positions aligned.
		for (var i=0; i<PARAMS_NUM; i++) {
			var line = reader.readLine();
			if (line == null) {
				break;
			}
			params.add(line);
		}
		
		if (params.size() != PARAMS_NUM) {
			LT.error("Not enough lines in parameters file: got " + params.size() + ", expected at least " + PARAMS_NUM);
			System.exit(1);
		}
		
		var inputFilename = params.get(0);
		var outputFilename = params.get(1);
		var pageSizeString = params.get(2);
		var orientationString = params.get(3);
		var localeString = params.get(4);
		var logoPath = params.get(5);
		var fontPath = params.get(6);
		var product = params.get(7);
		var version = params.get(8);
		var title = params.get(9);
		var rows = params.get(10);
		var error = params.get(11);
		
		LT.info("PDF generator configuration");
		
		LT.info("Input CSV path: "+ inputFilename);
		LT.info("Output PDF path: "+ outputFilename);
		LT.info("Page size: "+ pageSizeString);
		LT.info("Orientation: "+ orientationString);
		LT.info("Locale: " +localeString);
		LT.info("Logo path: "+ logoPath);
		LT.info("Font path: "+ fontPath);
		LT.info("Product name: "+ product);
		LT.info("Version: "+ version);
		LT.info("Title: "+ title);
		LT.info("Rows: "+ rows);
		LT.info("Optional error string: "+ error);
		LT.info("Optional additional lines:");
		
		var additional = new ArrayList<String>();
		
		String line;
		// Continues from where the twelve-line loop stopped. Blank lines are skipped rather than
		// kept as empty text.
		while ((line = reader.readLine()) != null) {
			if (!line.isEmpty()) {
				LT.info(line);
				additional.add(line);
			}
		}
		
		reader.close();
		
		LT.info("Parsing CSV file: " + inputFilename);
		
		var csv = new CSVParser(new BufferedReader(
				new InputStreamReader(new FileInputStream(inputFilename), "UTF-8")));
		
		var recordIterator = csv.iterator();
		
		// Consumes the header record, so the iterator handed to PDFCreator yields only data rows.
		var header = recordIterator.next();
		
		// An unknown page size or orientation string throws IllegalArgumentException, which is not
		// caught here, so the run ends.
		var pageSize = PageSize.getPageSizeFromString(pageSizeString);
		
		var orientation = PageSize.getOrientationFromString(orientationString);
		
		var locale = Locale.forLanguageTag(localeString);
		
		LT.info("Locale after conversion to java.util.Locale: " + locale.toString());
		
		var pdf = new PDFCreator(outputFilename, pageSize, orientation, locale,
				logoPath, fontPath, product, version, title, 
				rows, header, recordIterator, error, additional);
		
		pdf.create();
	}
	
}
