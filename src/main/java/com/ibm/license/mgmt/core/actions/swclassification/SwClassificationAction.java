/*
 * Base for classification actions that work on a fixed list of product instance IDs. doAction
 * loads the sorted IDs into a session temporary table that keeps its rows across commits, and
 * passes the table name to the subclass's doSwClassificationAction. Subclasses combine the
 * validate methods, which gather failing IDs in invalidIds and throw unless skipping is allowed,
 * with removeInvalidIdsFromProcessing to drop those IDs from the table. Work itself runs through
 * process, which calls a consumer once under the classification synchronizer for all IDs, or
 * processInBuckets, which calls it per bucket and commits after each.
 */
package com.ibm.license.mgmt.core.actions.swclassification;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.swclassification.TempSessionTableDAO;
import com.ibm.license.mgmt.dao.util.Db2Options;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.CollectionUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.function.LmtConsumer;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.synchronization.SwClassificationSynchronizer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

public abstract class SwClassificationAction extends AbstractAction {
	
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private static final String CLASSNAME = SwClassificationAction.class.getName();
	/**
	 * Passed to CollectionUtils.split as the bucket size for processInBuckets.
	 */
	private static final int BUCKET_SIZE = 10_000;

	protected final TempSessionTableDAO tmpDAO;
	/**
	 * Set by setSkipInvalid; subclasses read it to choose between failing on invalid IDs and
	 * dropping them.
	 */
	protected boolean skipInvalid = false;
    /**
     * A copy of the caller's list, so the sort in the constructor leaves the caller's list
     * untouched.
     */
    private final List<Long> ids;
    /**
     * Filled by every validate method through handleInvalidIds and never cleared here, so the
     * results of repeated validations add up.
     */
    private Set<Long> invalidIds = new HashSet<>();
	
	public SwClassificationAction(List<Long> ids) throws SlmException {
		this.ids = new ArrayList<>(ids);
		// ascending order: buckets are selected by their first and last id
		Collections.sort(this.ids);
		this.tmpDAO = (TempSessionTableDAO) DAOFactory.getOrCreate(TempSessionTableDAO.class);
	}
	
	protected abstract void doSwClassificationAction(String tableName) throws SlmException;
	
	protected final void doAction() throws SlmException {
		final String METHOD = "doAction";
		LT.enter(CLASSNAME, "doAction");
		
		LT.debug(CLASSNAME, "doAction", "Populating temporary table with " + ids.size() + " records.");
		// PRESERVE_ROWS keeps the IDs in the table across the commits made by processInBuckets;
		// the table is closed whether the subclass action returns or throws.
		try (SessionTmpTable tmpTable = new SessionTmpTable(DbAccess.getConnection(), ids, Db2Options.PRESERVE_ROWS)) {
			doSwClassificationAction(tmpTable.getTableName());
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		}
		
		LT.exit(CLASSNAME, "doAction");
	}
	
	public void setSkipInvalid(boolean skipInvalid) {
		this.skipInvalid = skipInvalid;
	}

	protected void process(String tableName, LmtConsumer<String> consumer) throws SlmException {
		final String METHOD = "process";
		LT.enter(CLASSNAME, "process");
		// A fresh random key identifies this call to the synchronizer.
		long sessionKey = ThreadLocalRandom.current().nextLong();
		Set<Long> processingIds = new HashSet<>(ids);
		// All IDs are locked in one call and the consumer gets the whole table; the result is the
		// size of the ID list, not the number of rows changed, and no commit is made here.
		int processed = SwClassificationSynchronizer.getInstance().synchronize(processingIds, sessionKey, () -> {
			consumer.accept(tableName);
			return processingIds.size();
		});
		LT.debug(CLASSNAME, "process", ""+processed+" instances have been processed.");
		LT.exit(CLASSNAME, "process");
	}
	
	protected void processInBuckets(String tableName, LmtConsumer<String> consumer) throws SlmException {
		final String METHOD = "processInBuckets";
		LT.enter(CLASSNAME, "processInBuckets");
		long sessionKey = ThreadLocalRandom.current().nextLong();
		int processed = 0;
		// Because ids is sorted, a bucket's first and last entries bound its range; for example, a
		// bucket [3, 8, 15] becomes a subquery over table IDs from 3 to 15.
		for (List<Long> subList : CollectionUtils.split(ids, BUCKET_SIZE)) {
			Set<Long> processingIds = new HashSet<>(subList);
			String idsSubquery = tmpDAO.getBucketOfIdsQuery(tableName, subList.get(0), subList.get(subList.size() -1));
			processed += SwClassificationSynchronizer.getInstance().synchronize(processingIds, sessionKey, () -> {
				consumer.accept(idsSubquery);
				// Counts the bucket's IDs from the list, including any already removed from the
				// table as invalid.
				return processingIds.size();
			});
			// Each bucket is committed on its own, so a failure in a later bucket leaves earlier
			// buckets committed.
			commit();
			LT.debug(CLASSNAME, "processInBuckets", ""+processed+" instances have been processed so far.");
		}
		LT.exit(CLASSNAME, "processInBuckets");
	}

	protected void validateProdInvExistence(String tableName, boolean skipInvalid) throws SlmException {
		final String METHOD = "validateProdInvExistence";
		LT.enter(CLASSNAME, "validateProdInvExistence");
		// An empty result means every ID in the table matches an existing instance.
		List<Long> notExistingInstances = tmpDAO.validateProdInvExistence(tableName);
		if (!notExistingInstances.isEmpty()) {
			LT.warning(CLASSNAME, "validateProdInvExistence", "The instances with the following IDs were not found in DB ("
					+ notExistingInstances.stream().map(l -> l.toString()).collect(Collectors.joining(",")) + ").");
			handleInvalidIds(notExistingInstances, skipInvalid);
		}
		LT.exit(CLASSNAME, "validateProdInvExistence");
	}

	protected void validateBranchExistence(String tableName, boolean skipInvalid) throws SlmException {
		final String METHOD = "validateBranchExistence";
		LT.enter(CLASSNAME, "validateBranchExistence");
		
		List<Long> notExistingBranch = tmpDAO.validateBranchExistence(tableName);
		if (!notExistingBranch.isEmpty()) {
			LT.warning(CLASSNAME, "validateBranchExistence", "The instances with the following IDs has no valid branch ("
					+ notExistingBranch.stream().map(l -> l.toString()).collect(Collectors.joining(",")) + ").");
			handleInvalidIds(notExistingBranch, skipInvalid);
		}
	}

	protected void validateSuppression(String tableName, boolean skipInvalid) throws SlmException {
		final String METHOD = "validateSuppression";
		LT.enter(CLASSNAME, "validateSuppression");
		List<Long> suppressedInstances = tmpDAO.validateSuppression(tableName);
		if (!suppressedInstances.isEmpty()) {
			LT.warning(CLASSNAME, "validateSuppression", "The instances with the following IDs cannot be handled because they are SUPPRESSED ("
					+ suppressedInstances.stream().map(l -> l.toString()).collect(Collectors.joining(",")) + ").");
			handleInvalidIds(suppressedInstances, skipInvalid);
		}
		LT.exit(CLASSNAME, "validateSuppression");
	}

	/**
	 * Loads invalidIds into a second temporary table and deletes those IDs from tableName; the ids
	 * list is unchanged, so process and processInBuckets still lock and count them.
	 */
	protected void removeInvalidIdsFromProcessing(String tableName) throws SlmException {
		final String METHOD = "removeInvalidIdsFromProcessing";
		LT.enter(CLASSNAME, "removeInvalidIdsFromProcessing");
		LT.debug(CLASSNAME, "removeInvalidIdsFromProcessing", "Populating temporary table with " + invalidIds.size() + " records.");
		try (SessionTmpTable tmpTable = new SessionTmpTable(DbAccess.getConnection(), invalidIds)) {
			tmpDAO.removeIds(tableName, tmpTable.getTableName());
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		}
		LT.exit(CLASSNAME, "removeInvalidIdsFromProcessing");
	}
	
	private void handleInvalidIds(List<Long> invalidProdInvs, boolean skipInvalid) throws SlmException {
		// The IDs are recorded before the skip check, so they are kept even when the exception is
		// thrown.
		invalidIds.addAll(invalidProdInvs);
		if (!skipInvalid) {
			throw new SlmException("CODDB2002E", new Object[] {"prodInv", Arrays.toString(invalidProdInvs.toArray())});
		}
	}
}
