/*
 * Static helper that fetches, through the DAO, the last sequences recorded for one datasource as a
 * map keyed by string.
 */
package com.ibm.license.mgmt.bl.bigfix;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.bigfix.DatasourceSequenceDAO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.Map;

public class DatasourceSequenceBO {

    public static Map<String, Long> loadLastSequences(long datasourceId) throws SlmException {

            DatasourceSequenceDAO dao = DAOFactory.getOrCreate(DatasourceSequenceDAO.class);

            return dao.loadLastSequences(datasourceId);
    }
}
