/*
 * Mutable wrapper around the connection settings stored for one datasource: host, port, database
 * name, type, character set, credentials, authentication mode and action site epoch.
 * loadForDatasource reads the settings through the DAO. Each getter and setter goes straight to
 * the value object, so changes stay in memory, and nothing in this class writes them back.
 */
package com.ibm.license.mgmt.bl.bigfix;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.bigfix.DatasourceDatabaseDAO;
import com.ibm.license.mgmt.dao.bigfix.DatasourceDatabaseType;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Timestamp;

public class DatasourceDatabaseBO {

    /**
     * Package-private, unlike the private vo fields of the other BOs here, so classes in this
     * package can reach the value object directly.
     */
    DatasourceDatabaseDAO.DatasourceDatabaseVO vo;

    public DatasourceDatabaseBO(DatasourceDatabaseDAO.DatasourceDatabaseVO vo) {
        this.vo = vo;
    }

    /**
     * Returns null when the datasource has no stored settings, so callers must check before using
     * the result.
     */
    public static DatasourceDatabaseBO loadForDatasource(long datasourceId) throws SlmException {
        DatasourceDatabaseDAO ddDAO = DAOFactory.getOrCreate(DatasourceDatabaseDAO.class);

        DatasourceDatabaseDAO.DatasourceDatabaseVO vo = ddDAO.loadForDatasource(datasourceId);
        return vo == null ? null : new DatasourceDatabaseBO(vo);
    }

    public long getDatasourceId() {
        return vo.getDatasourceId();
    }

    public String getHost() {
        return vo.getHost();
    }

    public void setHost(String host) {
        vo.setHost(host);
    }

    public String getDatabase() {
        return vo.getDatabase();
    }

    public void setDatabase(String database) {
        vo.setDatabase(database);
    }

    public String getUsername() {
        return vo.getUsername();
    }

    public void setUsername(String username) {
        vo.setUsername(username);
    }

    /**
     * Returns the password as held in the value object; this class applies no encoding of its own.
     */
    public String getPassword() {
        return vo.getPassword();
    }

    public void setPassword(String password) {
        vo.setPassword(password);
    }

    public boolean isWindowsAuthenticated() {
        return vo.isWindowsAuthenticated();
    }

    public void setWindowsAuthenticated(boolean windowsAuthenticated) {
        vo.setWindowsAuthenticated(windowsAuthenticated);
    }

    public Timestamp getActionsiteEpoch() {
        return vo.getActionsiteEpoch();
    }

    public void setActionsiteEpoch(Timestamp actionsiteEpoch) {
        vo.setActionsiteEpoch(actionsiteEpoch);
    }

    public DatasourceDatabaseType getDatabaseType() {
        return vo.getDatabaseType();
    }

    public void setDatabaseType(DatasourceDatabaseType databaseType) {
        vo.setDatabaseType(databaseType);
    }

    /**
     * The boxed Long lets the port be left unset as null, which the primitive fields cannot.
     */
    public Long getPort() {
        return vo.getPort();
    }

    public void setPort(Long port) {
        vo.setPort(port);
    }

    public String getCharacterSet() {
        return vo.getCharacterSet();
    }

    public void setCharacterSet(String characterSet) {
        vo.setCharacterSet(characterSet);
    }

    public long getOid() {
        return vo.getOid();
    }

    public void setOid(long oid) {
        vo.setOid(oid);
    }
}
