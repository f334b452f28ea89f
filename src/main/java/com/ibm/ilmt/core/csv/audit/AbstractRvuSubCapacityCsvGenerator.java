/*
 * Produces the sub-capacity RVU audit CSV. Subclasses choose the generator name and where the
 * beans come from; this class fixes the 26 localized header cells and turns each bean into a
 * matching 26-cell row. getColumnNames supplies the header and loadAndPrintTableData supplies the
 * body. The body method pulls the list through loadTableData, sorts it by product name and then
 * server name, formats each bean and hands the row to printRow. Header order and row order must
 * stay aligned cell for cell, because a value is tied to its column only by its position.
 */
package com.ibm.ilmt.core.csv.audit;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.actions.csv.audit.AbstractAuditReportCsvGenerator;
import com.ibm.ilmt.core.beans.csv.CsvServerComment;
import com.ibm.ilmt.core.beans.csv.RvuSubCapacityCsvBean;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public abstract class AbstractRvuSubCapacityCsvGenerator extends AbstractAuditReportCsvGenerator<RvuSubCapacityCsvBean>{
	/** Copyright for the class. */
	private static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/** Fully qualified class name. */
	private static final String CLASS_NAME = AbstractRvuSubCapacityCsvGenerator.class.getName();
	
	/** Comparator for the list of beans. */
	private static final Comparator<RvuSubCapacityCsvBean> SUB_COMPARATOR = new Comparator<RvuSubCapacityCsvBean>() {

		@Override
		public int compare(RvuSubCapacityCsvBean o1, RvuSubCapacityCsvBean o2) {
			// Orders by product name first. Every product name, and on ties every node name, must
			// be non-null, since compareTo is called on them directly.
			int result = o1.getProductName().compareTo(o2.getProductName());
			
			// Only equal product names fall through to the server name, so products "A" and "B"
			// sort by product alone whatever their servers are.
			if (result == 0) {
				result = o1.getNodeName().compareTo(o2.getNodeName());
			}
			
			return result;
		}
		
	};
	
	/** Number of columns. (Constant prevents issues with column counting.) */
	private static final int COLUMNS_NUMBER = 26;
	
	/** Set of products for flex pricing. */
	protected Set<Long> flexIds;

	/**
	 * Creates a new instance of the generator.
	 * 
	 * @param locale Locale to use for naming columns and localizing output.
	 * @param encoding Encoding to use for saving the file.
	 * @param isWindows True when client is Windows-based, False for Linux/UNIX.
	 * @param hwmTableName HWM table name.
	 * @param computerGroupId ID of computer group or 0 for "All computers".
	 * @param startDate Start date indicating the beginning of time period that should be included in report.
	 * @param endDate End date indicating the end of time period that should be included in report.
	 * @param timeZone Time zone of the current logged in user.
	 * @param auditTempTableName Keeping table name for current report session.
	 */
	public AbstractRvuSubCapacityCsvGenerator(Locale locale, String encoding, boolean isWindows, String hwmTableName, 
			long computerGroupId, Date startDate, Date endDate, TimeZone timeZone, Long sessionId, String generatorName, String auditTempTableName) {
		// The generator name serves as the report name and, with ".csv" appended, as the file
		// name, so a name "x" writes "x.csv". The arguments are passed on in a different order
		// than this constructor takes them: isWindows moves after the dates.
		super(locale, encoding, generatorName, generatorName + ".csv", hwmTableName, computerGroupId, startDate, endDate, isWindows, timeZone, sessionId, auditTempTableName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String[] getColumnNames() {
		LT.entry(CLASS_NAME, "getColumnNames()");
		
		// Each assignment below advances counter by one, so a line's position is its column index;
		// the 26 assignments fill the array exactly.
		String[] columns = new String[COLUMNS_NUMBER];
		int counter = 0;
		
		columns[counter++] = getLocalizedString("ColumnName.PublisherName");
		columns[counter++] = getLocalizedString("ColumnName.ImportedPartNumbers");
		columns[counter++] = getLocalizedString("ColumnName.ProductName");
		columns[counter++] = getLocalizedString("ColumnName.BundleName");
		columns[counter++] = getLocalizedString("ColumnName.LicensePeakValue");
		columns[counter++] = getLocalizedString("ColumnName.LicensePeakValueTime");
		columns[counter++] = getLocalizedString("ColumnName.RecalculationNeeded");
		columns[counter++] = getLocalizedString("ColumnName.ServerName");
		columns[counter++] = getLocalizedString("ColumnName.Processor");  
		columns[counter++] = getLocalizedString("ColumnName.ProcessorBrandString");  
		columns[counter++] = getLocalizedString("ColumnName.CpuCoreSubCapacityLimit");  
		columns[counter++] = getLocalizedString("ColumnName.CpuCoreSubCapacity");
		columns[counter++] = getLocalizedString("ColumnName.ServerComment");
		columns[counter++] = getLocalizedString("ColumnName.VCPU");
		columns[counter++] = getLocalizedString("ColumnName.VirtualizationLayerId");
		columns[counter++] = getLocalizedString("ColumnName.Computer");
		columns[counter++] = getLocalizedString("ColumnName.ComputerDeleted");
		columns[counter++] = getLocalizedString("ColumnName.Os");
		columns[counter++] = getLocalizedString("ColumnName.Ip_Address");
		columns[counter++] = getLocalizedString("ColumnName.ProductRelease");
		columns[counter++] = getLocalizedString("ColumnName.Component");
		columns[counter++] = getLocalizedString("ColumnName.Path");
		columns[counter++] = getLocalizedString("ColumnName.UnconfirmedProductInstance");
		columns[counter++] = getLocalizedString("ColumnName.LastSeen");
		columns[counter++] = getLocalizedString("ColumnName.ExclusionComment");
		columns[counter++] = getLocalizedString("ColumnName.FirstSeen");
		
		LT.exit(CLASS_NAME, "getColumnNames()");
		return columns;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadAndPrintTableData() throws IBMSlmException, IOException {
		LT.entry(CLASS_NAME, "loadAndPrintTableData()");
		
		// The beans come from loadTableData, which this class leaves to the rest of its hierarchy.
		List<RvuSubCapacityCsvBean> list = loadTableData();
		
		// The sort works in place, so loadTableData must return a modifiable list; otherwise
		// Collections.sort throws UnsupportedOperationException.
		Collections.sort(list, SUB_COMPARATOR);
		
		for (RvuSubCapacityCsvBean bean : list) {
			String[] items = new String[COLUMNS_NUMBER];
			int counter = 0;
			
			items[counter++] = bean.getPublisherName();
			items[counter++] = bean.getImportedPartNumbers();
			items[counter++] = bean.getProductName();
			// A bundle id of 0 means the row has no bundle, so the cell shows the localized none
			// option instead of a bundle name.
			items[counter++] = 
				bean.getBundleId() == 0L ? 
					getLocalizedString("FlexPoint.NoneOption") 
					: bean.getBundleName();
			items[counter++] = String.valueOf(bean.getProductRvus());
			// The peak timestamp uses the millisecond format and is not null-checked. Last seen
			// and first seen below instead yield a null cell when absent.
			items[counter++] = dateTimeOutputFormatWithMs.format(bean.getHwmTimestamp());
			items[counter++] = getBooleanText(bean.isRecalculationNeeded());
			items[counter++] = bean.getNodeName();
			items[counter++] = bean.getProcessor();
			items[counter++] = bean.getProcessorBrandString();
			items[counter++] = String.valueOf(bean.getNodeCpuCoreSubCapLimit()); 
			items[counter++] = String.valueOf(bean.getNodeCpuCoreSubCap());
			
			String serverComment = "";
			
			// Calling equals on the constants keeps a null server comment from throwing; any value
			// other than these two leaves the cell empty.
			if(CsvServerComment.ALL_EXCLUDED.equals(bean.getServerComment())){
				serverComment = getLocalizedString("ServerComment.AllExcluded");
			} else if(CsvServerComment.INCOMPLETE.equals(bean.getServerComment())){
				serverComment = getLocalizedString("ServerComment.Incomplete");
			}
			
			items[counter++] =serverComment;
			// VCPU goes through formatDoubleWithUnlimited rather than String.valueOf, making it
			// the only numeric cell formatted that way here.
			items[counter++] = formatDoubleWithUnlimited(bean.getVCPU());
			items[counter++] = String.valueOf(bean.getVmId());
			items[counter++] = bean.getComputer();
			items[counter++] = getBooleanText(bean.isComputerDeleted());
			items[counter++] = bean.getComputerOs();
			items[counter++] = bean.getComputerIpAddress();
			items[counter++] = bean.getComputerProductRelease();
			items[counter++] = bean.getComputerComponentName();
			items[counter++] = bean.getComputerComponentPath();
			items[counter++] = getBooleanText(bean.isUnconfirmedProductInstance());
			items[counter++] = bean.getComputerLastSeen() != null ? dateTimeOutputFormat.format(bean.getComputerLastSeen()) : null;
			short exclusionReason = bean.getComputerReason();
			String exclusionComment = bean.getComputerComment();
			// A reason of -1 means no exclusion and gives an empty cell. Otherwise, reason 3 with
			// comment "moved" gives the localized ExclusionReason.3 text followed by ": moved",
			// while a null or blank comment adds nothing after the reason text.
			items[counter++] = exclusionReason == -1 ? "" : 
				getLocalizedString("ExclusionReason." + exclusionReason) 
				+ ((exclusionComment == null || exclusionComment.trim().length() == 0)? "" : ": " + exclusionComment);
			
			items[counter++] = bean.getComputerFirstSeen() != null ? dateTimeOutputFormat.format(bean.getComputerFirstSeen()) : null;
			
			// The row reaches printRow with exactly 26 cells in header order; null cells from
			// missing dates are passed through as they are.
			printRow(items);
		}
		
		LT.exit(CLASS_NAME, "loadAndPrintTableData()");
	}

}
