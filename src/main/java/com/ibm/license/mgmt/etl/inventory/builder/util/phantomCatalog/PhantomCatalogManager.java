/*
 * Builds phantom catalog entries for tags by loading GUID mappings into a temporary table and then
 * running PhantomCatalog steps over it in a fixed order. The order is versions, then releases,
 * components, their relationships, hierarchies, the catalog dimension and branches, after which
 * the temporary table is dropped. The count returned when the table is filled gates the whole
 * sequence, so with no items or zero components nothing else runs.
 */
package com.ibm.license.mgmt.etl.inventory.builder.util.phantomCatalog;

import com.ibm.license.mgmt.bl.slmtag.PhantomCatalog;
import com.ibm.license.mgmt.dao.slmtag.PhantomCatalogDAO;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.List;

public class PhantomCatalogManager {

	private static final String CLASSNAME = PhantomCatalogManager.class.getSimpleName();

	/**
	 * catalogItemsInfo must be non-null. An empty list skips the table fill, which leaves the
	 * count at zero and makes the method return early. createBranchesQuery is passed unchanged to
	 * the branch step.
	 */
	public static void createPhantomCatalogHierarchy(List<PhantomCatalogDAO.PhantomCatalogItem> catalogItemsInfo,
			String createBranchesQuery) throws SlmException {
		String METHOD = "createPhantomCatalogHierarchy";

		int componentsToCreate = 0;

		if (!catalogItemsInfo.isEmpty()) {
			LT.debug(CLASSNAME, METHOD, "Populating temporary table with GUIDs mappings.");
			componentsToCreate = PhantomCatalog.populateTempTableWithGUIDsMappings(catalogItemsInfo);
		}

		if (componentsToCreate == 0) {
			LT.debug(CLASSNAME, METHOD, "There is no need for creation of phantom components.");
			return;
		}

		LT.debug(CLASSNAME, METHOD, "Getting SlmTag definition source");
		// The same definition source id goes to the three creation steps for versions, releases
		// and components.
		Long definitionSourceId = PhantomCatalog.getSlmTagDefinitionSource();

		LT.debug(CLASSNAME, METHOD, "Creating phantom software title versions for SlmTags.");
		PhantomCatalog.createPhantomVersions(definitionSourceId);

		LT.debug(CLASSNAME, METHOD, "Creating phantom software title releases for SlmTags.");
		PhantomCatalog.createPhantomReleases(definitionSourceId);

		LT.debug(CLASSNAME, METHOD, "Creating phantom components for SlmTags.");
		PhantomCatalog.createPhantomComponents(definitionSourceId);

		LT.debug(CLASSNAME, METHOD, "Creating relationships between phantom components and releases.");
		PhantomCatalog.createSoftwareRelationships();

		LT.debug(CLASSNAME, METHOD, "Populating catalog hierarchies.");
		PhantomCatalog.createCatalogHierarchies();

		LT.debug(CLASSNAME, METHOD, "Populating catalog dimension.");
		PhantomCatalog.createCatalogDimension();

		LT.debug(CLASSNAME, METHOD, "Creating branches between phantom components and releases.");
		PhantomCatalog.createBranchesUsingQuery(createBranchesQuery);

		LT.debug(CLASSNAME, METHOD, "Dropping temporary table with GUIDs mappings.");
		// Reached only when every earlier step has returned without throwing.
		PhantomCatalog.dropTempTableWithGUIDsMappings();

		// The reported number is the count returned when the temporary table was filled, not a
		// count taken from the creation steps.
		LT.info(CLASSNAME, METHOD,
				String.valueOf(componentsToCreate) + " new license reporters were created for new products.");
	}

}
