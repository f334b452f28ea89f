/*
 * Lays out a PDF report containing one table, using PDFBox and the easytable library. The
 * constructor fixes the page dimensions, swapping width and height for landscape. create loads the
 * font and builds a lookup that turns characters the font cannot draw into '?'. It then writes the
 * header text down the first page and draws the CSV table beneath, continuing onto new pages as
 * needed. Only once the page total is known does it stamp a UTC date and an "n / total" footer on
 * every page and save the file.
 */
package com.ibm.license.mgmt.pdf;

import com.ibm.license.mgmt.pdf.csv.CSVRecord;
import com.ibm.license.mgmt.util.logging.LT;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.printing.Orientation;
import org.vandeseer.easytable.TableDrawer;
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.TextCell;

class PDFCreator {
	
	private static final String CLASSNAME = PDFCreator.class.getName();
	
	/**
	 * Fill colour of the header row, which is drawn with white text.
	 */
	private static final Color COLOR_HEADER = new Color(76, 129, 190);
	
	/**
	 * Data rows alternate between these two fills, starting with white and then light grey.
	 */
	private static final Color COLOR_LIGHTER = new Color(255, 255, 255);
	private static final Color COLOR_DARKER = new Color(230, 230, 230);
	
	/**
	 * Margin in points for the left and right edges, the top offset and the footer baseline; the
	 * table stops at twice this height.
	 */
	private static final float PADDING = 20f;
	
	private final String outputFilename;
	
	private final PDRectangle pageSize;
	
	private final Locale locale;
	
	private final String logoPath;
	private final String fontPath;
	
	private final String product;
	private final String version;
	private final String title;
	private final String rows;
	
	private final CSVRecord header;
	private final Iterator<CSVRecord> recordIterator;
	
	private final String error;
	private final List<String> additional;
	
	PDFCreator(final String outputFilename, final PDRectangle pageSize, final Orientation orientation, final Locale locale,
			final String logoPath, final String fontPath, final String product, final String version,
			final String title, final String rows, final CSVRecord header, final Iterator<CSVRecord> recordIterator,
			final String error, final List<String> additional) {
		
		this.outputFilename = outputFilename;
		this.locale = locale;
		this.logoPath = logoPath;
		this.fontPath = fontPath;
		this.product = product;
		this.version = version;
		this.title = title;
		this.rows = rows;
		this.header = header;
		this.recordIterator = recordIterator;
		this.error = error;
		this.additional = additional;
		
		// Landscape swaps the dimensions, so a 612 by 792 letter page becomes 792 wide and 612
		// high.
		if (orientation == Orientation.LANDSCAPE) {
			this.pageSize = new PDRectangle(pageSize.getHeight(), pageSize.getWidth());
		} else {
			this.pageSize = pageSize;
		}
		
	}
	
	void create() throws IOException {
		LT.enter(CLASSNAME, "create");
		
		// The column count comes from the header alone and sets how many equal-width columns the
		// table gets.
		final int columns = header.get().size();
		
		try (var document = new PDDocument()) {
			
			LT.info("Loading fonts");
			
			var font = PDType0Font.load(document, new File(fontPath));
			
			/*
			Create map of replacement characters for ones that cannot be rendered with the font.
			*/
			var replacementCharacters = IntStream
					.range(0, 65536)
					.map(c -> canRender(font, c) ? c : '?')
					.collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString().toCharArray();
			
			// Places the logo's lower edge at the page height minus the margin minus the 50-point
			// logo height, e.g. 792 - 20 - 50 = 722, because drawImage positions by the lower-left
			// corner.
			var currentY = pageSize.getHeight() - PADDING - 50f;
			
			var page = new PDPage(pageSize);
			document.addPage(page);
			// This stream stays open through the table drawing, so easytable draws the first table
			// page into it.
			try (var contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.OVERWRITE, true)) {
				
				LT.info("Drawing logo");
				
				var logo = PDImageXObject.createFromFile(logoPath, document);
				contentStream.drawImage(logo, 16f, currentY, 125f, 50f);
				
				currentY -= 15f;
				
				LT.info("Writing product name");

				contentStream.setFont(font, 10f);
				contentStream.beginText();
				contentStream.newLineAtOffset(PADDING, currentY);
				contentStream.showText(sanitize(product, replacementCharacters));
				contentStream.endText();

				currentY -= 12f;

				LT.info("Writing version");

				contentStream.beginText();
				contentStream.newLineAtOffset(PADDING, currentY);
				contentStream.showText(sanitize(version, replacementCharacters));
				contentStream.endText();
				
				currentY -= 50f;
				
				LT.info("Writing title");
				
				final float fontSize1 = 22f;
				// Width in font units times size / 1000 gives points. For example, a 5000-unit
				// title at 22 points is 110 points wide and starts at (612 - 110) / 2 = 251.
				// Measuring the sanitized text keeps the centring true to what is shown.
				final float titleX = (pageSize.getWidth() - font.getStringWidth(sanitize(title, replacementCharacters)) * fontSize1 / 1000) / 2;
			
				contentStream.setFont(font, fontSize1);
				contentStream.beginText();
				contentStream.newLineAtOffset(titleX, currentY);   
				contentStream.showText(sanitize(title, replacementCharacters));
				contentStream.endText();
				
				currentY -= 50f;
				
				if (!additional.isEmpty()) {

					LT.info("Writing additional lines");

					contentStream.setFont(font, 10f);

					for (var row : additional) {
						contentStream.beginText();
						contentStream.newLineAtOffset(PADDING, currentY);
						contentStream.showText(sanitize(row, replacementCharacters));
						contentStream.endText();
						currentY -= 14f;
					}
					
				}
				
				currentY -= 14f;
				
				// An empty error, read from a blank parameter line, skips this block and its
				// 14-point gap.
				if (!error.isEmpty()) {
					
					LT.info("Writing error string");
					
					contentStream.setFont(font, 10f);
					contentStream.beginText();
					contentStream.newLineAtOffset(PADDING, currentY);
					// The fill colour is set back to black before endText so that later text on
					// this stream is not drawn red.
					contentStream.setNonStrokingColor(Color.RED);
					contentStream.showText(sanitize(error, replacementCharacters));
					contentStream.setNonStrokingColor(Color.BLACK);
					contentStream.endText();
					
					currentY -= 14f;
					
				}
				
				currentY -= PADDING;
				
				LT.info("Writing rows string");
				
				final float fontSize2 = 9f;
				// Puts the right edge of the text at the right margin, so a 100-point string on a
				// 612-point page starts at 612 - 20 - 100 = 492.
				final float rowsX = pageSize.getWidth() - PADDING - font.getStringWidth(sanitize(rows, replacementCharacters)) * fontSize2 / 1000;
			
				contentStream.setFont(font, fontSize2);
				contentStream.beginText();
				contentStream.newLineAtOffset(rowsX, currentY);   
				contentStream.showText(sanitize(rows, replacementCharacters));
				contentStream.endText();
				
				currentY -= 5f;
				
				LT.info("Creating table with easytable");
				
				var tableBuilder = Table.builder().fontSize(8).font(font).borderColor(Color.WHITE);
				
				// Divides the width between the margins equally, e.g. (612 - 40) / 4 = 143 points
				// per column for four columns.
				final float columnWidth = (pageSize.getWidth() - PADDING * 2) / columns;
				
				for (var i=0; i<columns; i++) {
					tableBuilder.addColumnOfWidth(columnWidth);
				}
				
				var headerBuilder = Row.builder();
				for (var col: header.get()) {
					headerBuilder.add(TextCell.builder().text(sanitize(col, replacementCharacters)).borderWidth(1f).build());
				}
				headerBuilder.backgroundColor(COLOR_HEADER).textColor(Color.WHITE).font(font)
						.horizontalAlignment(HorizontalAlignment.CENTER);
				
				tableBuilder.addRow(headerBuilder.build());
				
				// When there are no data records, one row of empty cells is added so the table
				// still has a body under the header.
				if (!recordIterator.hasNext()) {
					
					var invisibleRowBuilder = Row.builder();
					
					for (@SuppressWarnings("unused") var col : header.get()) {
						invisibleRowBuilder.add(TextCell.builder().text("").build());
					}
					
					tableBuilder.addRow(invisibleRowBuilder.build());
				}
				
				var i = 0;
				
				while (recordIterator.hasNext()) {
					
					var record = recordIterator.next();
					
					var rowBuilder = Row.builder();
					for (var col: record.get()) {
						rowBuilder.add(TextCell.builder().text(sanitize(col, replacementCharacters)).borderWidth(0f).build());
					}
					
					// i counts data rows from zero, so the first record is white, the second grey,
					// and so on.
					rowBuilder.backgroundColor((i++ % 2 == 0) ? COLOR_LIGHTER : COLOR_DARKER).horizontalAlignment(HorizontalAlignment.LEFT);
					
					tableBuilder.addRow(rowBuilder.build());
				}	
				
				var table = tableBuilder.build();
				
				LT.info("Drawing table into PDF file");
				
				// Drawing starts at currentY and breaks to a new page above y = 40, which leaves
				// the footer band free. Continuation pages come from the supplier with the same
				// oriented size, and the last argument offsets the table from their top.
				TableDrawer.builder()
				    .page(page)
				    .contentStream(contentStream)
				    .table(table)
			    	.startX(PADDING)
			    	.startY(currentY)
			    	.endY(PADDING * 2)
			    	.compress(true)
			    	.build()
			    .draw(() -> document, () -> new PDPage(pageSize), PADDING);
				
			}
			
			LT.info("Inserting date and page numbers");
			
			// The UTC zone lets the formatter read date and time fields from an Instant, which
			// carries none of its own. One timestamp is used on every page.
			var formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG).withLocale(locale).withZone(ZoneOffset.UTC);
			var date = formatter.format(Instant.now()) + " UTC";
			
			// The page count is taken after the table is drawn, so pages added by easytable are
			// included in the total.
			var numberOfPages = document.getNumberOfPages();
			
			for (var i=0; i<numberOfPages; i++) {
			
				var p = document.getPage(i);
			
				// APPEND keeps each page's existing content and adds the footer on top of it.
				try (var contentStream = new PDPageContentStream(document, p, PDPageContentStream.AppendMode.APPEND, true)) {
					
					contentStream.setFont(font, 8);
					
					contentStream.beginText();
					contentStream.newLineAtOffset(PADDING, PADDING);
					contentStream.showText(date);
					contentStream.endText();
					
					contentStream.beginText();
					
					final float fontSize = 8f;
					
					var pageCount = (i + 1) + " / " + numberOfPages;
					var x = pageSize.getWidth() - PADDING - font.getStringWidth(pageCount) * fontSize / 1000f;
					contentStream.newLineAtOffset(x, PADDING);
					
					contentStream.showText(pageCount);
					contentStream.endText();
				}
			}
			
			LT.info("Outputting final " + numberOfPages + " page(s) to: " + outputFilename);
			
			document.save(outputFilename);
			
		}
		
		LT.exit(CLASSNAME, "create");
	}
	
	/**
	 * getStringWidth encodes the text and fails for a character the font has no glyph for, so any
	 * exception counts as not renderable.
	 */
	private boolean canRender(PDFont font, int codepoint) {
		try {
	        font.getStringWidth(new String(Character.toChars(codepoint)));
	        return true;
	    } catch (Exception e) {
	        return false;
	    }
	}
	
	/**
	 * Maps each code point through the table built in create, where index c holds c itself or '?'.
	 * Code points of 65536 and above, such as U+1F600, become '?' directly, so "Café U+1F600"
	 * renders as "Café ?" when é is in the font.
	 */
	private String sanitize(String input, char[] replacementCharacters) {
		return input
				.codePoints()
				.map(c -> c < replacementCharacters.length ? replacementCharacters[c] : '?')
				.collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
				.toString();
	}
	
}
