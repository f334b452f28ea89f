/*
 * Wraps one datasource site, found by datasource and name and optionally by a custom flag, and
 * exposes its URL, ids and the value object itself.
 */
package com.ibm.license.mgmt.bl.bigfix;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.bigfix.DatasourceSiteDAO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

public class DatasourceSiteBO {

    private DatasourceSiteDAO.DatasourceSiteVO vo = null;

    public DatasourceSiteBO(DatasourceSiteDAO.DatasourceSiteVO vo) {
        this.vo = vo;
    }

    public static DatasourceSiteBO findByDatasourceAndName(long datasourceId, String name) throws SlmException {

        DatasourceSiteDAO dao = DAOFactory.getOrCreate(DatasourceSiteDAO.class);

        // The DAO result is wrapped without a null check, so this never returns null.
        return new DatasourceSiteBO(dao.findByDatasourceAndName(datasourceId, name));

    }

    public static DatasourceSiteBO findByDatasourceAndNameAndCustom(long datasourceId, String name, boolean isCustom) throws
                                                                                                                        SlmException {

        DatasourceSiteDAO dao = DAOFactory.getOrCreate(DatasourceSiteDAO.class);

        // Same as findByDatasourceAndName, with isCustom passed to the DAO as a further lookup
        // argument.
        return new DatasourceSiteBO(dao.findByDatasourceAndNameAndCustom(datasourceId, name, isCustom));

    }

    /**
     * Hands out the wrapped value object itself, so changes made to it show through this BO.
     */
    public DatasourceSiteDAO.DatasourceSiteVO getVO() {
        return vo;
    }

    public String getUrl() {
        return vo.getUrl();
    }

    public long getOid() {
        return vo.getOid();
    }

    public long getRemoteId() {
        return vo.getRemoteId();
    }

}
