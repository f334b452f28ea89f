package com.ibm.ilmt.core.etl.core.actions.files;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.common.util.parsers.FileInfo;
import com.ibm.ilmt.common.util.parsers.Parser;
import com.ibm.ilmt.common.util.parsers.csv.CsvParserAdapter;
import com.ibm.ilmt.core.dao.aggregation.IBMAggrPendingDAO;
import com.ibm.ilmt.core.dao.catalog.IBMCatalogUpdatesDAO;
import com.ibm.ilmt.core.dao.catalog.IBMCatalogUpdatesDAO.IBMCatalogVO;
import com.ibm.ilmt.core.dao.catalog.IBMCatalogUpdatesDAO.Status;
import com.ibm.ilmt.core.dao.flexpoint.FlexpointBundleTempDAO;
import com.ibm.ilmt.core.dao.flexpoint.FlexpointBundleTempDAO.FlexpointBundleTempVO;
import com.ibm.ilmt.core.dao.flexpoint.FlexpointBundlesDetailDAO;
import com.ibm.ilmt.core.etl.core.actions.AbstractAction;
import com.ibm.ilmt.core.etl.core.actions.files.parser.csv.FlexpointBundleCsvMapper;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.TransactionUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Imports the latest FlexPoint bundles file of the catalog (registered in ibm.catalog_updates, see
 * FlexpointBundleCsvMapper for its format) when it has not been imported yet: the bundles become
 * products and bundles (ibm.bundles), the products and metrics of their part numbers bundle details
 * with the FlexPoint factor (ibm.flexpoint_bundles_details), and the bundles whose definitions
 * changed are aggregated again. The outcome is recorded with the file; a failed import leaves no
 * changes but its failure (status 0), so the file is not imported again.
 */
public class ImportFlexPointBundlesAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = ImportFlexPointBundlesAction.class.getName();

	private static final int FLEXPOINT_BUNDLE_PROTOCOL_VERSION = 1;

	private final Date importTime;

	private String fileVersion;

	public ImportFlexPointBundlesAction(Date importTime) {
		this.importTime = importTime;
	}

	@Override
	protected void doAction() throws IBMSlmException, SlmException {
		final String METHOD = "doAction()"; //$NON-NLS-1$
		LT.entry(CLASSNAME, METHOD);

		IBMCatalogUpdatesDAO ibmCatalogDao = DAOFactory.getOrCreate(IBMCatalogUpdatesDAO.class);
		IBMCatalogVO latestFlexpointBundles = ibmCatalogDao.getLatestFlexpointBundlesFile();
		// Nothing is imported when no file is registered or the latest one already has an outcome;
		// fileVersion then stays null.
		if (latestFlexpointBundles == null || !latestFlexpointBundles.isImportPending()) {
			LT.debug(CLASSNAME, METHOD, "No FlexPoint bundles file to import"); //$NON-NLS-1$
			LT.exit(CLASSNAME, METHOD);
			return;
		}

		try {
			// Set first in the try block, so getFileVersion reports the file's version after a
			// failed import too.
			fileVersion = latestFlexpointBundles.getVersion();
			FileInfo fileInfo = FileInfo.newInstance(latestFlexpointBundles.getPath(), fileVersion,
					FLEXPOINT_BUNDLE_PROTOCOL_VERSION);

			LT.performanceInfo(CLASSNAME, METHOD, "Parsing FlexPoint bundles file"); //$NON-NLS-1$
			Parser<List<FlexpointBundleTempVO>> parser = new CsvParserAdapter<>(new FlexpointBundleCsvMapper());
			List<FlexpointBundleTempVO> parsedBundles = parser.parse(new File(fileInfo.getPath()));

			FlexpointBundleTempDAO bundleTempDao = DAOFactory.getOrCreate(FlexpointBundleTempDAO.class);
			FlexpointBundlesDetailDAO fbdDao = DAOFactory.getOrCreate(FlexpointBundlesDetailDAO.class);

			LT.performanceInfo(CLASSNAME, METHOD, "Preparing temporary table"); //$NON-NLS-1$
			// The temporary table is prepared before it is filled, and it is only dropped after a
			// successful import.
			bundleTempDao.prepareTable();
			LT.performanceInfo(CLASSNAME, METHOD, "Populating temporary table"); //$NON-NLS-1$
			bundleTempDao.populateTempTable(parsedBundles);

			// When the file gives no bundles to process, bundles and details are left as they are,
			// and the file is still recorded as a success.
			if (bundleTempDao.checkIfAnyBundlesToProcess()) {
				LT.performanceInfo(CLASSNAME, METHOD, "Creating FlexPoint bundles products"); //$NON-NLS-1$
				// Products come first, and all steps use the one import time, so the bundles moved
				// next can refer to their products.
				fbdDao.createProductsBasedOnTemp(DateUtil.timestamp(importTime), bundleTempDao.getTempBundles());
				LT.performanceInfo(CLASSNAME, METHOD, "Creating FlexPoint bundles"); //$NON-NLS-1$
				bundleTempDao.moveTempToBundles();

				LT.performanceInfo(CLASSNAME, METHOD, "Creating aggr pendings for changed FlexPoint bundles"); //$NON-NLS-1$
				// Kept before the details are moved, while the previous bundle definitions are
				// still in place to compare with.
				DAOFactory.getOrCreate(IBMAggrPendingDAO.class).createRequestsForChangedFlexpointBundles();

				LT.performanceInfo(CLASSNAME, METHOD, "Creating FlexPoint bundles definitions"); //$NON-NLS-1$
				bundleTempDao.moveTempToFlexpointBundleDetails();
			}

			LT.performanceInfo(CLASSNAME, METHOD, "Dropping temporary table"); //$NON-NLS-1$
			bundleTempDao.dropTable();

			// SUCCESS is recorded whether or not any bundle was processed.
			ibmCatalogDao.updateStatus(latestFlexpointBundles.getId(), importTime, Status.SUCCESS);
		} catch (IBMSlmException | SlmException e) {
			LT.warning(CLASSNAME, METHOD, "Import FlexPoint bundles failed."); //$NON-NLS-1$
			LT.error(CLASSNAME, METHOD, e);
			// the failure is recorded with the file, without the changes of the failed import
			TransactionManagerFactory.getTransactionManager().rollback();
			ibmCatalogDao.updateStatus(latestFlexpointBundles.getId(), importTime, Status.FAIL);
			// The FAIL status is committed on its own before the exception leaves, so the file is
			// no longer pending.
			TransactionUtil.commitData();
			// The cause is only logged above; the thrown exception carries the message alone.
			throw new IBMSlmException("Import FlexPoint bundles failed."); //$NON-NLS-1$
		}

		LT.exit(CLASSNAME, METHOD);
	}

	/**
	 * @return the version of the imported file, null when no file was to be imported
	 */
	public String getFileVersion() {
		return fileVersion;
	}
}
