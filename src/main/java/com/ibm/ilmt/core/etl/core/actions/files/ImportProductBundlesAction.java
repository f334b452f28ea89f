/*
 * Imports product bundle definitions from the latest catalog file, but only when the catalog marks
 * that file as pending import. doAction parses the CSV unless bundles were handed to the
 * constructor, then loads them into a temporary table. Only if that table has bundles to process
 * does it create products, move the bundles, queue aggregation requests for changed bundles, build
 * FlexPoint bundle details and import part numbers. It then drops the table and marks the catalog
 * entry SUCCESS; an IBMSlmException or SlmException marks it FAIL and is rethrown as a new
 * IBMSlmException.
 */
package com.ibm.ilmt.core.etl.core.actions.files;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.ilmt.common.util.parsers.FileInfo;
import com.ibm.ilmt.common.util.parsers.Parser;
import com.ibm.ilmt.common.util.parsers.csv.CsvParserAdapter;
import com.ibm.ilmt.core.dao.aggregation.IBMAggrPendingDAO;
import com.ibm.ilmt.core.dao.catalog.IBMCatalogUpdatesDAO;
import com.ibm.ilmt.core.dao.catalog.IBMCatalogUpdatesDAO.IBMCatalogVO;
import com.ibm.ilmt.core.dao.catalog.IBMCatalogUpdatesDAO.Status;
import com.ibm.ilmt.core.dao.flexpoint.FlexpointBundlesDetailDAO;
import com.ibm.ilmt.core.dao.flexpoint.ProductBundlePartNumberTempDAO;
import com.ibm.ilmt.core.dao.flexpoint.ProductBundleTempDAO;
import com.ibm.ilmt.core.dao.flexpoint.ProductBundleTempDAO.ProductBundleTempVO;
import com.ibm.ilmt.core.etl.core.actions.AbstractAction;
import com.ibm.ilmt.core.etl.core.actions.files.parser.csv.ProductBundleCsvMapper;

import java.io.File;
import java.util.Date;
import java.util.List;

public class ImportProductBundlesAction extends AbstractAction {
    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    private static final String CLASSNAME = ImportProductBundlesAction.class.getName();

    /**
     * Null until supplied or parsed; once doAction parses the CSV the list is kept here, so a
     * later run on the same instance reuses it instead of parsing again.
     */
    private List<ProductBundleTempVO> parsedBundles;
    /**
     * Serves both as the timestamp for products created from the bundles and as the time recorded
     * with each catalog status update.
     */
    private Date importTime;
    private String fileVersion;

    /**
     * Passed to FileInfo alongside the version reported by the catalog entry.
     */
    private static final int PRODUCT_BUNDLE_PROTOCOL_VERSION = 2;

    /**
     * Supplying bundles only skips parsing; the catalog must still report a pending file,
     * otherwise doAction imports nothing.
     */
    protected ImportProductBundlesAction(List<ProductBundleTempVO> parsedBundles, Date importTime) throws IBMSlmException {
        this.parsedBundles = parsedBundles;
        this.importTime = importTime;
    }

    /**
     * Use this constructor when the product bundles are to be parsed from the latest catalog file.
     * @param importTime
     * @throws IBMSlmException
     */
    public ImportProductBundlesAction(Date importTime) throws IBMSlmException {
        // parsedBundles stays null here, which is what makes doAction parse the file itself.
        this.importTime = importTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doAction() throws IBMSlmException, SlmException {
        final String METHOD = "doAction()"; //$NON-NLS-1$
        LT.entry(CLASSNAME, METHOD);

        IBMCatalogUpdatesDAO ibmCatalogDao = DAOFactory.getOrCreate(IBMCatalogUpdatesDAO.class);
        // When this is null or not pending, the action ends with no table work and no status
        // update.
        IBMCatalogVO latestProductBundles = ibmCatalogDao.getLatestProductBundlesFile();

        try {
            if (latestProductBundles != null && latestProductBundles.isImportPending()) {
                String filePath = latestProductBundles.getPath();
                fileVersion = latestProductBundles.getVersion();
                FileInfo fileInfo = FileInfo.newInstance(filePath, fileVersion, PRODUCT_BUNDLE_PROTOCOL_VERSION);

                LT.performanceInfo(CLASSNAME, METHOD, "Parsing product_bundles.csv"); //$NON-NLS-1$
                if (parsedBundles == null) {
                    Parser<List<ProductBundleTempVO>> parser = new CsvParserAdapter<>(new ProductBundleCsvMapper());
                    // Reads the path returned by FileInfo rather than filePath directly.
                    parsedBundles = parser.parse(new File(fileInfo.getPath()));
                }

                ProductBundleTempDAO bundleTempDao = DAOFactory.getOrCreate(ProductBundleTempDAO.class);
                FlexpointBundlesDetailDAO fbdDao = DAOFactory.getOrCreate(FlexpointBundlesDetailDAO.class);

                LT.performanceInfo(CLASSNAME, METHOD, "Preparing temporary table");
                bundleTempDao.prepareTable();
                LT.performanceInfo(CLASSNAME, METHOD, "Populating temporary table");
                bundleTempDao.populateTempTable(parsedBundles);

                // When there is nothing to process, these steps are skipped, but the temporary
                // table is still dropped and the entry still marked SUCCESS.
                if (bundleTempDao.checkIfAnyBundlesToProcess()) {
                    LT.performanceInfo(CLASSNAME, METHOD, "Creating Product bundles products");
                    // This step and the moves below read the temporary table, so they must all run
                    // before dropTable.
                    fbdDao.createProductsBasedOnTemp(DateUtil.timestamp(importTime), bundleTempDao.getTempBundles());
                    LT.performanceInfo(CLASSNAME, METHOD, "Creating Product bundles");
                    bundleTempDao.moveTempToBundles();

                    LT.performanceInfo(CLASSNAME, METHOD, "Creating aggr pendings for changed product bundles");
                    IBMAggrPendingDAO aggrPendingDAO = DAOFactory.getOrCreate(IBMAggrPendingDAO.class);
                    aggrPendingDAO.createRequestsForChangedProductBundles();

                    LT.performanceInfo(CLASSNAME, METHOD, "Creating FlexPoint Bundles definitions for Product Bundles");
                    bundleTempDao.moveTempToFlexpointBundleDetails();
                    LT.performanceInfo(CLASSNAME, METHOD, "Creating FlexPoint Bundles definitions for Warm Standby Products");
                    bundleTempDao.moveWarmStandByBundleDetails(null, null);

                    ProductBundlePartNumberTempDAO pbpnDao = DAOFactory.getOrCreate(ProductBundlePartNumberTempDAO.class);
                    // Part numbers come from the parsed list, not from the temporary table.
                    pbpnDao.importPartNumbers(parsedBundles);

                }

                LT.performanceInfo(CLASSNAME, METHOD, "Dropping temporary table");
                bundleTempDao.dropTable();

                if (latestProductBundles != null && latestProductBundles.getId() != null) {
                    ibmCatalogDao.updateStatus(latestProductBundles.getId(), importTime, Status.SUCCESS);
                }
            }
        } catch (IBMSlmException | SlmException e) {
            LT.warning(CLASSNAME, METHOD, "Import Product bundles failed."); //$NON-NLS-1$
            LT.error(CLASSNAME, METHOD, e);

            // The original exception is only logged; the rethrown exception carries just the
            // message.
            if (latestProductBundles != null && latestProductBundles.getId() != null) {
                ibmCatalogDao.updateStatus(latestProductBundles.getId(), importTime, Status.FAIL);
            }

            throw new IBMSlmException("Import Product bundles failed."); //$NON-NLS-1$
        }

        LT.exit(CLASSNAME, METHOD);
    }

    /**
     * Holds the version read during the most recent doAction run; it stays null if no pending file
     * was found.
     */
    public String getFileVersion() {
        return fileVersion;
    }

}
