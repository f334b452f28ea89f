/*
 * Maps node rows from a result set into NodeViewVO objects for the DAO base class. The overridden
 * createVOFromResultSet hook reads a fixed column order with no creation time. The private
 * overload can also read a creation time column, placed between the hardware columns and the VM
 * manager id. NodeViewVO holds the mapped values, and its type id defaults to the virtualization
 * server type until it is set.
 */
package com.ibm.license.mgmt.dao.hwinventory;

import com.ibm.ilmt.core.dao.hwinventory.NodeDAO;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class NodeViewDAO extends DAO {

    static final String COPYRIGHT = Copyright.COPYRIGHT;

    public static final String NOT_ASSIGNED_TAG = "TLM_";

    /**
     * This value begins with NOT_ASSIGNED_TAG, so any prefix test on NOT_ASSIGNED_TAG also matches
     * tags that start with INCOMPLETE.
     */
    public static final String INCOMPLETE = "TLM_VM_";

    /**
     * Expected columns: 1 oid, 2 tag, 3 platform, 4 name, 5 host name, 6 hash, 7 model, 8
     * manufacturer, 9 hardware type, then an optional creation time, then the VM manager id and
     * type id. Example: without creation time, the VM manager id is column 10 and the type id is
     * 11; with it, they move to 11 and 12.
     */
    private NodeViewVO createVOFromResultSet(ResultSet rs, boolean withCreationTime) throws SQLException {
        int i = 1;
        NodeViewVO nodeVO = new NodeViewVO();

        nodeVO.setOid(DBUtility.getLong(rs, i++));
        nodeVO.setTag(DBUtility.getString(rs, i++));
        nodeVO.setPlatform(DBUtility.getOptString(rs, i++));
        nodeVO.setName(DBUtility.getString(rs, i++));
        nodeVO.setHostName(DBUtility.getOptString(rs, i++));
        nodeVO.setHash(DBUtility.getChar(rs, i++));
        nodeVO.setHardwareModel(DBUtility.getOptString(rs, i++));
        // Manufacturer is column 8 and model is column 7, which is the reverse of their setter
        // order in the value class.
        nodeVO.setHardwareManufacturer(DBUtility.getOptString(rs, i++));
        nodeVO.setHardwareType(DBUtility.getOptString(rs, i++));

        // i advances only when the flag is set, so the selected columns must match the flag or
        // every later read shifts by one.
        if (withCreationTime) {
            nodeVO.setCreationTime(DBUtility.getGmtTimestampAsDate(rs, i++));
        }
        nodeVO.setVmManagerId(DBUtility.getOptLong(rs, i++));
        nodeVO.setTypeId(DBUtility.getShort(rs, i++));

        return nodeVO;
    }

    /**
     * The base-class hook always passes false, so queries mapped through it must not select a
     * creation time, and creationTime stays null.
     */
    @Override
    protected NodeViewVO createVOFromResultSet(ResultSet rs) throws SQLException {
        return createVOFromResultSet(rs, false);
    }

    /**
     * Value object for one node row, filled by the mapper above. setOid writes the inherited oid
     * field.
     */
    public static class NodeViewVO extends PersistentVO {

        static final String COPYRIGHT = Copyright.COPYRIGHT;

        private String tag;

        private String platform;

        private String name;

        private String hostname;

        private String hash;

        /**
         * Stays null unless the mapper read a creation time; toString then prints "null".
         */
        private Date creationTime = null;

        private String hardwareModel;

        private String hardwareType;

        private String hardwareManufacturer;

        private Long vmManagerId;

        /**
         * Kept if the mapper never calls setTypeId; the mapper always reads the type id from the
         * row.
         */
        private short typeId = NodeDAO.NodeType.VIRTUALIZATION_SERVER.getId();

        /**
         * @return the typeId
         */
        public short getTypeId() {
            return typeId;
        }

        /**
         * @param typeId the typeId to set
         */
        public void setTypeId(short typeId) {
            this.typeId = typeId;
        }

        @Override
        public void setOid(long oid) {
            this.oid = oid;
        }

        public String getHardwareManufacturer() {
            return hardwareManufacturer;
        }

        public void setHardwareManufacturer(String hardwareManufacturer) {
            this.hardwareManufacturer = hardwareManufacturer;
        }

        public String getHardwareModel() {
            return hardwareModel;
        }

        public void setHardwareModel(String hardwareModel) {
            this.hardwareModel = hardwareModel;
        }

        public String getHardwareType() {
            return hardwareType;
        }

        public void setHardwareType(String hardwareType) {
            this.hardwareType = hardwareType;
        }

        public String getHash() {
            return hash;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getHostName() {
            return hostname;
        }

        public void setHostName(String hostname) {
            this.hostname = hostname;
        }

        public String getPlatform() {
            return platform;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public Date getCreationTime() {
            return creationTime;
        }

        /**
         * @param creationTime
         *            the creationTime to set
         */
        public void setCreationTime(Date creationTime) {
            this.creationTime = creationTime;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public Long getVmManagerId() {
            return vmManagerId;
        }

        public void setVmManagerId(Long managerId) {
            this.vmManagerId = managerId;
        }

        @Override
        public String toString() {
            // The creation time is formatted through DBUtility.formatDate only when it is set.
            return "Node (" + oid + "): tag=" + tag + ", platform=" + platform + ", name=" + name + ", hostname="
                    + hostname + ", hash=" + hash + ", creationTime="
                    + ((creationTime != null) ? DBUtility.formatDate(creationTime) : "null") + ", hardwareManufacturer="
                    + hardwareManufacturer + ", hardwareModel=" + hardwareModel + ", hardwareType=" + hardwareType
                    + ", vmManagerId=" + vmManagerId + ", typeId=" + typeId;
        }

    }
}
