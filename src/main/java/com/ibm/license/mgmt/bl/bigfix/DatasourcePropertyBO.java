/*
 * Read-only wrapper around one datasource property, found by datasource, site name and property
 * name, exposing the remote ids of the property, its analysis and its site.
 */
package com.ibm.license.mgmt.bl.bigfix;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.bigfix.DatasourcePropertyDAO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

public class DatasourcePropertyBO {

    private DatasourcePropertyDAO.DatasourcePropertyVO vo = null;

    public DatasourcePropertyBO(DatasourcePropertyDAO.DatasourcePropertyVO vo) {
        this.vo = vo;
    }

    /**
     * The site is matched by name here, not by id as in the analysis lookup; returns null when no
     * property matches.
     */
    public static DatasourcePropertyBO findByDatasourceSiteAndPropertyName(long datasourceId,
                                                                           String siteName,
                                                                           String name) throws SlmException {

        DatasourcePropertyDAO dao = DAOFactory.getOrCreate(DatasourcePropertyDAO.class);

        DatasourcePropertyDAO.DatasourcePropertyVO vo = dao.findByDatasourceSiteAndPropertyName(datasourceId,
                                                                                                siteName,
                                                                                                name);

        return vo == null ? null : new DatasourcePropertyBO(vo);
    }

    /**
     * Named for the property to tell it apart from the analysis and site remote ids below, but it
     * reads the value object's plain remote id.
     */
    public long getPropertyRemoteId() {
        return vo.getRemoteId();
    }

    public String getName() {
        return vo.getName();
    }

    public long getDatasourceAnalysisId() {
        return vo.getDatasourceAnalysisId();
    }

    public long getAnalysisRemoteId() {
        return vo.getAnalysisRemoteId();
    }

    public long getSiteRemoteId() {
        return vo.getSiteRemoteId();
    }
}
