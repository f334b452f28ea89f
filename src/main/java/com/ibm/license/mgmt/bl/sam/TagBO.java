package com.ibm.license.mgmt.bl.sam;

import com.ibm.license.mgmt.bl.BO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.sam.TagDAO;
import com.ibm.license.mgmt.dao.sam.TagDAO.TagVO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.List;
import java.util.Optional;

/**
 * The discovery tags users attach to software instances.
 */
public class TagBO extends BO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * @return the tag of exactly this name, if there is one
	 */
	public static Optional<TagVO> findByName(String name) throws SlmException {
		return DAOFactory.getOrCreate(TagDAO.class).findByName(name);
	}

	/**
	 * @return the tag of this name, stored first when there is none
	 */
	public static TagVO getOrCreate(String name) throws SlmException {
		// Unlike findByName, this may insert a row, so the caller's transaction needs a commit
		// afterwards.
		return DAOFactory.getOrCreate(TagDAO.class).getOrCreate(name);
	}

	/**
	 * @param prodInvIdsTable table whose column id lists the selected software instances
	 * @param term when not empty, only tags whose name contains it (case ignored)
	 * @return the tags the selected instances have, by name
	 */
	public static List<TagVO> loadAllForSelected(String prodInvIdsTable, String term) throws SlmException {
		// prodInvIdsTable is a table name, not a value. The table it names must have an id column.
		return DAOFactory.getOrCreate(TagDAO.class).loadAllForSelected(prodInvIdsTable, term);
	}
}
