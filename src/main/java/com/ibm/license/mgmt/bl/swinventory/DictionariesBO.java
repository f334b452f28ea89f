/*
 * Refreshes the catalog components, the CIT rules, the fact ids and the path, file name and
 * version dictionaries in a fixed sequence, committing and logging timing after every step. A
 * temporary table of file facts to process is created and filled first. The table is dropped only
 * by the separate dropFileFactsToProcessTmpTable, not by updateDictionaries. Only the last three
 * dictionary steps take the last ETL time.
 */
package com.ibm.license.mgmt.bl.swinventory;

import com.ibm.license.mgmt.bl.BO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.swinventory.dictionaries.DictionaryDAO;
import com.ibm.license.mgmt.dao.swinventory.dictionaries.FileNamesDAO;
import com.ibm.license.mgmt.dao.swinventory.dictionaries.PathsDAO;
import com.ibm.license.mgmt.dao.swinventory.dictionaries.VersionsDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Timestamp;

public class DictionariesBO extends BO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	private static final String CLASSNAME = DictionariesBO.class.getName();

	/**
	 * Commits right after the drop so the removal does not wait on later work.
	 */
	public static void dropFileFactsToProcessTmpTable() throws SlmException
	{
		DictionaryDAO.dropFileFactsToProcessTmpTable();
		commitData();
	}
	/**
	 * Committing after each step keeps the steps already finished even if a later one throws.
	 */
	public static void updateDictionaries(Timestamp lastEtlTime) throws SlmException {
		LT.enter(CLASSNAME, "updateDictionaries");
		LT.performanceInfo("DictionariesBO: updating Dictionaries of Versions, File Names and Paths");

		// This runs before every other step, so the file facts table is filled before any later
		// step runs.
		DictionaryDAO.createAndPopulateFileFactsToProcessTmpTable();
		commitData();
		LT.performanceInfo("DictionariesBO: selected File Facts to process to temporary table");

		//update software components in catalog
		DictionaryDAO.updateSoftwareComponents();
		commitData();
		LT.performanceInfo("DictionariesBO: updated Software Components in Catalog");

		//update CIT rules dictionary
		DictionaryDAO.updateCITRules();
		commitData();
		LT.performanceInfo("DictionariesBO: updated CIT Rules");

		//update ids of CIT facts
		DictionaryDAO.updateCITFactsIDs();
		commitData();
		LT.performanceInfo("DictionariesBO: updated CIT Facts");

		//update ids of SWID ISO Tags of SWID ISO Tag facts
		DictionaryDAO.updateISOTagFactsIDs();
		commitData();
		LT.performanceInfo("DictionariesBO: updated SWID ISO Tags");

		//update ids of File facts
		DictionaryDAO.updateFileFactsIDs();
		commitData();
		LT.performanceInfo("DictionariesBO: updated  File Facts");

		// From here on each dictionary DAO is given lastEtlTime, unlike the DictionaryDAO steps
		// above.
		PathsDAO pDAO = DAOFactory.getOrCreate(PathsDAO.class);
		pDAO.updateFilesPaths(lastEtlTime);
		commitData();
		LT.performanceInfo("DictionariesBO: updated File Paths dictionary");

		FileNamesDAO fNamesDAO = DAOFactory.getOrCreate(FileNamesDAO.class);
		fNamesDAO.updateFilesNames(lastEtlTime);
		commitData();
		LT.performanceInfo("DictionariesBO: updated File Names dictionary");

		VersionsDAO vDAO = DAOFactory.getOrCreate(VersionsDAO.class);
		vDAO.updateVersions(lastEtlTime);
		commitData();
		LT.performanceInfo("DictionariesBO: updated Version dictionary");

		LT.exit(CLASSNAME, "updateDictionaries");
	}
}
