package com.ibm.license.mgmt.dao.bigfix;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.Date;
import java.util.Map;

/**
 * A DAO that reads the database of a BigFix server (DAO.getConnectionToBigFixDB). The time of the
 * last successful capacity scan of the BigFix computers is read by the DAOs that keep it; the
 * others refuse these calls.
 */
public interface IBigFixDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Reads from the BigFix database the time of the last successful capacity scan of each computer
	 * (the results of the given property).
	 *
	 * @return the times by BigFix computer id; computers without a valid time are left out
	 * @throws SlmException CODDB3015E when the DAO does not read this data
	 */
	default Map<Long, Date> getBigFixComputersLastHwScan(long siteId, long analysisId, long propertyId, String host,
			String database, String user, String pass, DatasourceDatabaseType dbType, Long port,
			boolean windowsAuthenticated) throws SlmException {
		// Default for DAOs that do not read this data: any call fails with CODDB3015E, whose
		// arguments are the simple name of the implementing class and the method name. Only DAOs
		// that override this method return times.
		throw new SlmException("CODDB3015E", new Object[] { getClass().getSimpleName(), "getBigFixComputersLastHwScan" });
	}

	/**
	 * Stores the times of the last successful capacity scan of the computers of a datasource.
	 *
	 * @param computersWithLastHw the times by BigFix computer id
	 * @throws SlmException CODDB3015E when the DAO does not keep this data
	 */
	default void updateLastHwForDatasource(Long datasourceId, Map<Long, Date> computersWithLastHw) throws SlmException {
		// Same rule for storing. DAOs that do not override this method reject the call instead of
		// ignoring the map.
		throw new SlmException("CODDB3015E", new Object[] { getClass().getSimpleName(), "updateLastHwForDatasource" });
	}
}
