/*
 * Read-only wrapper around one datasource analysis row, found by datasource, site and name,
 * exposing its ids, name and site.
 */
package com.ibm.license.mgmt.bl.bigfix;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.bigfix.DatasourceAnalysesDAO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

public class DatasourceAnalysesBO {

    private DatasourceAnalysesDAO.DatasourceAnalysesVO vo = null;

    public DatasourceAnalysesBO(DatasourceAnalysesDAO.DatasourceAnalysesVO vo) {
        this.vo = vo;
    }

    /**
     * Unlike the property and database lookups, the DAO result is wrapped without a null check, so
     * the returned BO is never null.
     */
    public static DatasourceAnalysesBO findByDatasourceAndName(long datasourceId, long siteId, String name) throws
                                                                                                            SlmException {
        DatasourceAnalysesDAO dao = DAOFactory.getOrCreate(DatasourceAnalysesDAO.class);

        return new DatasourceAnalysesBO(dao.findByDatasourceSiteAndName(datasourceId, siteId, name));
    }

    public long getRemoteId() {
        return vo.getRemoteId();
    }

    public String getName() {
        return vo.getName();
    }

    public long getOid() {
        return vo.getOid();
    }

    public long getSiteId() {
        return vo.getSiteId();
    }
}
