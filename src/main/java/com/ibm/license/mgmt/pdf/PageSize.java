/*
 * Maps lower-case page size and orientation names from the parameters file to PDFBox values and
 * throws IllegalArgumentException for anything else.
 */
package com.ibm.license.mgmt.pdf;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.printing.Orientation;

class PageSize {

	/**
	 * ISO B sizes in points, width before height, so each of them stays portrait until the
	 * landscape swap in PDFCreator.
	 */
	private static final PDRectangle B0 = new PDRectangle(2834.64f, 4008.17f);
	private static final PDRectangle B1 = new PDRectangle(2004.12f, 2834.64f);
	private static final PDRectangle B2 = new PDRectangle(1417.32f, 2004.12f);
	private static final PDRectangle B3 = new PDRectangle(1000.66f, 1417.32f);
	private static final PDRectangle B4 = new PDRectangle(708.7f, 1000.66f);
	
	/**
	 * 864 by 1368 points is 12 by 19 inches at 72 points per inch.
	 */
	private static final PDRectangle FOLIO = new PDRectangle(864, 1368);
	
	/**
	 * Ledger and tabloid share the same 792 by 1224 portrait rectangle.
	 */
	private static final PDRectangle LEDGER = new PDRectangle(792, 1224);
	
	private static final PDRectangle TABLOID = new PDRectangle(792, 1224);
	
	static PDRectangle getPageSizeFromString(String pageSizeString) {
		
		// Matching is exact and case-sensitive, so "A4" throws, and a null string makes the switch
		// throw NullPointerException.
		switch (pageSizeString) {
		
		case "legal":  return PDRectangle.LEGAL;
		case "letter": return PDRectangle.LETTER;
		case "a0":     return PDRectangle.A0;
		case "a1":     return PDRectangle.A1;
		case "a2":     return PDRectangle.A2;
		case "a3":     return PDRectangle.A3;
		case "a4":     return PDRectangle.A4;
		case "b0":     return B0;
		case "b1":     return B1;
		case "b2":     return B2;
		case "b3":     return B3;
		case "b4":     return B4;
		case "folio":  return FOLIO;
		case "ledger": return LEDGER;
		case "tabloid":return TABLOID;
		}
		
		throw new IllegalArgumentException("Unknown page size: " + pageSizeString);
	}
	
	static Orientation getOrientationFromString(String orientationString) {
		
		switch (orientationString) {

		case "portrait":  return Orientation.PORTRAIT;
		case "landscape": return Orientation.LANDSCAPE;
		}
		
		throw new IllegalArgumentException("Unknown orientation: " + orientationString);
	}
	
}
