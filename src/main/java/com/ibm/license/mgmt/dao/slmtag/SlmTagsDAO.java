/*
 * Serves the data layer for usage facts, their timed values and their per-fact rollups in the
 * sam.expanded_usage_* tables, and selects the pending slmtagsearch scan files still to be
 * imported. An import reads files through getScanFiles, turns type, link and name text into row
 * ids with the getOrInsert lookups, then stores facts and batches of values. Types and names are
 * cached in static maps shared by every instance. Rollups come from a session charts table:
 * prepareChartsTempTable must create it before insertChartDataForFacts,
 * removeRecordsForFactsWithoutAnyValues and updateRollupForFacts use it. Pruning removes old
 * values in capped batches and then facts left with no values. SQL text switches between DB2 and
 * MS SQL forms through DBTransformUtility fragments and per-database query variants.
 */
package com.ibm.license.mgmt.dao.slmtag;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.dbo.ScanFileDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBTransformUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.encryption.exception.InitializationException;
import com.ibm.license.mgmt.suaservice.SUASecurityService;
import com.ibm.license.mgmt.suaservice.impl.SUASecurityServiceImpl;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Silences the deprecation warnings raised by the Long(long) constructor calls in getOrInsertLink
 * and getOrInsertName.
 */
@SuppressWarnings({ "deprecation" })
public class SlmTagsDAO extends DAO {

	private static final String CLASS_NAME = SlmTagsDAO.class.getName();

	// Token in the delete statements that is replaced by the select of a SessionTmpTable, so the
	// id list is read from a session table.
	private static final String IN_CLAUSE = "%in_clause%";
	
	
    /**
     * Internal class for storing parsed values about SLM Tags for facts
     */
    public static class SlmTagFactVO extends PersistentVO implements Comparable<SlmTagFactVO> {

        // Field lengths used for data truncation, see trimToLimit
    	private static final int SHORT_STRING_FIELD_LIMIT = 32 * 4;
    	/**
    	 * Upper bounds passed to trimToLimit per field: version uses the 128-character short
    	 * limit; name, type, subType, publisher and persistentId use 255; instanceId and tagsPath
    	 * use the 1024-character long limit.
    	 */
    	private static final int STRING_FIELD_LIMIT       = 255;
    	private static final int LONG_STRING_FIELD_LIMIT  = 256 * 4;
    	
        /**
         * computerId, instanceId, persistentId, type and subType decide equals and hashCode; name,
         * publisher, version, ids and times do not.
         */
        private String persistentId;
        private String name;
        private String instanceId;
        private String publisher;
        private String version;
        private String type;
        private String subType;
        
        // internal fields
        private Long id;
        /**
         * Ids of the rows that getOrInsertType, getOrInsertLink and getOrInsertName return;
         * getOrInsertFact binds them as type_id, link_id and name_id. The fact queries do not
         * select computer_id, so getSlmFactsForComputer sets computerId from its argument.
         */
        private Long computerId;
        private Long typeId;
        private Long linkId;
        private Long nameId;
        private String tagsPath;

        // times
        private Date firstSeen;
        /**
         * Both times are bound and read as GMT timestamps; updateFact rewrites only lastSeen of
         * the two, and firstSeen stays as inserted.
         */
        private Date lastSeen;
        
        // values & times sums for last importing time
        private Long lastMediumValuesSum = 0L;
        /**
         * Both sums start at 0 rather than null, so a fact inserted before they are set binds 0;
         * updateFact overwrites them together with lastSeen and name_id.
         */
        private Long lastMediumTimesSum = 0L;
        
        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Prints only the descriptive string fields; ids, sums and times are left out.
            return "ResourceUtilizationItem [persistentId="
                    + persistentId + ", name=" + name + ", instanceId="
                    + instanceId + ", publisher=" + publisher + ", version="
                    + version + ", type=" + type + ", subType=" + subType
                    + "]";
        }
        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Hashes exactly the five fields that equals compares, treating null as 0, so equal
            // facts always get equal hashes.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((computerId == null) ? 0 : computerId.hashCode());
            result = prime * result + ((instanceId == null) ? 0 : instanceId.hashCode());
            result = prime * result + ((persistentId == null) ? 0 : persistentId.hashCode());
            result = prime * result + ((subType == null) ? 0 : subType.hashCode());
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            return result;
        }
        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            // Two facts are equal when computerId, instanceId, persistentId, subType and type all
            // match, with null matching only null; ids, name, version, tagsPath and times play no
            // part.
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SlmTagFactVO other = (SlmTagFactVO) obj;
            if (computerId == null) {
                if (other.computerId != null)
                    return false;
            } else if (!computerId.equals(other.computerId))
                return false;
            if (instanceId == null) {
                if (other.instanceId != null)
                    return false;
            } else if (!instanceId.equals(other.instanceId))
                return false;
            if (persistentId == null) {
                if (other.persistentId != null)
                    return false;
            } else if (!persistentId.equals(other.persistentId))
                return false;
            if (subType == null) {
                if (other.subType != null)
                    return false;
            } else if (!subType.equals(other.subType))
                return false;
            if (type == null) {
                if (other.type != null)
                    return false;
            } else if (!type.equals(other.type))
                return false;
            return true;
        }
        /**
         * @return the lastMediumValuesSum
         */
        public Long getLastMediumValuesSum() {
            return lastMediumValuesSum;
        }
        /**
         * @param lastMediumValuesSum the lastMediumValuesSum to set
         */
        public void setLastMediumValuesSum(Long lastMediumValuesSum) {
            this.lastMediumValuesSum = lastMediumValuesSum;
        }
        /**
         * @return the lastMediumTimesSum
         */
        public Long getLastMediumTimesSum() {
            return lastMediumTimesSum;
        }
        /**
         * @param lastMediumTimesSum the lastMediumTimesSum to set
         */
        public void setLastMediumTimesSum(Long lastMediumTimesSum) {
            this.lastMediumTimesSum = lastMediumTimesSum;
        }
        /**
         * @return the computerId
         */
        public Long getComputerId() {
            return computerId;
        }
        /**
         * @param computerId the computerId to set
         */
        public void setComputerId(Long computerId) {
            this.computerId = computerId;
        }
        /**
         * @return the typeId
         */
        public Long getTypeId() {
            return typeId;
        }
        /**
         * @param typeId the typeId to set
         */
        public void setTypeId(Long typeId) {
            this.typeId = typeId;
        }
        /**
         * @return the tagsPath
         */
        public String getTagsPath() {
            return tagsPath;
        }
        /**
         * @param tagsPath the tagsPath to set
         */
        public void setTagsPath(String tagsPath) {
            // tagsPath is cut to the long limit on every set, both for scan data and when read
            // back by createSlmTagFactVOFromResultSet.
            this.tagsPath = trimToLimit(tagsPath, LONG_STRING_FIELD_LIMIT);
        }
        /**
         * @return the nameId
         */
        public Long getNameId() {
            return nameId;
        }
        /**
         * @param nameId the nameId to set
         */
        public void setNameId(Long nameId) {
            this.nameId = nameId;
        }
        /**
         * @return the linkId
         */
        public Long getLinkId() {
            return linkId;
        }
        /**
         * @param linkId the linkId to set
         */
        public void setLinkId(Long linkId) {
            this.linkId = linkId;
        }
        @Override
        public int compareTo(SlmTagFactVO o) {
            // Compares in a fixed priority, computerId, typeId, type, subType, linkId, instanceId,
            // nameId, name, version, persistentId, tagsPath, and returns the first non-zero
            // result; a field is skipped when this object's value is null. checks counts the
            // fields compared. The ordering spans more fields than equals, so two facts differing
            // only in name sort apart yet are equal.
            int checks = 0;
            if (computerId != null) {
                checks++;
                int res = computerId.compareTo(o.computerId);
                if (res != 0) return res;
            }
            if (typeId != null) {
                checks++;
                int res = typeId.compareTo(o.typeId);
                if (res != 0) return res;
            }
            if (type != null) {
                checks++;
                int res = type.compareTo(o.type);
                if (res != 0) return res;
            }
            if (subType != null) {
                checks++;
                int res = subType.compareTo(o.subType);
                if (res != 0) return res;
            }
            if (linkId != null) {
                checks++;
                int res = linkId.compareTo(o.linkId);
                if (res != 0) return res;
            }
            if (instanceId != null) {
                checks++;
                int res = instanceId.compareTo(o.instanceId);
                if (res != 0) return res;
            }
            if (nameId != null) {
                checks++;
                int res = nameId.compareTo(o.nameId);
                if (res != 0) return res;
            }
            if (name != null) {
                checks++;
                int res = name.compareTo(o.name);
                if (res != 0) return res;
            }
            if (version != null) {
                checks++;
                int res = version.compareTo(o.version);
                if (res != 0) return res;
            }
            if (persistentId != null) {
                checks++;
                int res = persistentId.compareTo(o.persistentId);
                if (res != 0) return res;
            }
            if (tagsPath != null) {
                checks++;
                int res = tagsPath.compareTo(o.tagsPath);
                if (res != 0) return res;
            }
            
            if (checks == 0) {
                // insufficient data
                return -1;
            }
            // Reached only when every non-null field of this object matched o, e.g. computerId 7
            // and typeId 3 on both sides with all other fields null on this side.
            return 0;
        }
        /**
         * @return the id
         */
        public Long getId() {
            return id;
        }
        /**
         * @param id the id to set
         */
        public void setId(Long id) {
            this.id = id;
        }
        /**
         * @return the persistentId
         */
        public String getPersistentId() {
            return persistentId;
        }
        /**
         * @param persistentId the persistentId to set
         */
        public void setPersistentId(String persistentId) {
            // Every string setter goes through trimToLimit, so values from scans and from result
            // sets are bounded the same way before any insert binds them.
            this.persistentId = trimToLimit(persistentId, STRING_FIELD_LIMIT);
        }
        /**
         * @return the name
         */
        public String getName() {
            return name;
        }
        /**
         * @param name the name to set
         */
        public void setName(String name) {
            this.name = trimToLimit(name, STRING_FIELD_LIMIT);
        }
        /**
         * @return the instanceId
         */
        public String getInstanceId() {
            return instanceId;
        }
        /**
         * @param instanceId the instanceId to set
         */
        public void setInstanceId(String instanceId) {
            this.instanceId = trimToLimit(instanceId, LONG_STRING_FIELD_LIMIT);
        }
        /**
         * @return the type
         */
        public String getType() {
            return type;
        }
        /**
         * @param type the type to set
         */
        public void setType(String type) {
            this.type = trimToLimit(type, STRING_FIELD_LIMIT);
        }
        /**
         * @return the subType
         */
        public String getSubType() {
            return subType;
        }
        /**
         * @param subType the subType to set
         */
        public void setSubType(String subType) {
            this.subType = trimToLimit(subType, STRING_FIELD_LIMIT);
        }
        /**
         * @return the publisher
         */
        public String getPublisher() {
            return publisher;
        }
        /**
         * @param publisher the publisher to set
         */
        public void setPublisher(String publisher) {
            this.publisher = trimToLimit(publisher, STRING_FIELD_LIMIT);
        }
        /**
         * @return the version
         */
        public String getVersion() {
            return version;
        }
        /**
         * @param version the version to set
         */
        public void setVersion(String version) {
            this.version = trimToLimit(version, SHORT_STRING_FIELD_LIMIT);
        }

        /**
         * @return the firstSeen
         */
        public Date getFirstSeen() {
            return firstSeen;
        }

        /**
         * @param firstSeen the firstSeen to set
         */
        public void setFirstSeen(Date firstSeen) {
            this.firstSeen = firstSeen;
        }

        /**
         * @return the lastSeen
         */
        public Date getLastSeen() {
            return lastSeen;
        }

        /**
         * @param lastSeen the lastSeen to set
         */
        public void setLastSeen(Date lastSeen) {
            this.lastSeen = lastSeen;
        }

        /**
         * Null passes through unchanged. A string shorter than limit is kept whole; any string of
         * length limit or more is cut to its first limit - 1 characters, e.g. with limit 255 a
         * 254-character name stays whole while a 300-character name becomes 254 characters.
         */
        private String trimToLimit(String value, int limit) {
            if (value == null) {
                return null;
            }
            if (value.length() < limit) {
                return value;
            }
            return value.substring(0, limit - 1);
        }
        
        
    }
    
    /**
     * Internal class for storing parsed values about SLM Tags for intervals
     */
    public static class SlmTagValueVO extends PersistentVO implements Comparable<SlmTagValueVO> {
        /**
         * Database unique ID [-1L marks a value that is not persistent.]
         */
        Long id = null;
        /**
         * An interval from startTime to endTime and the value measured over it. Equality, hashing
         * and ordering use endTime alone, so a TreeSet of these holds at most one value per end
         * time.
         */
        Date startTime;
        Date endTime;
        long value;

        /**
         * Leaves id null, the state in which insertValues will insert the value.
         */
        public SlmTagValueVO() {}

        public SlmTagValueVO(Long id, Date startTime, Date endTime,
                long value) {
            // any given id marks the value as not persistent (-1L)
            if (id != null) {
                this.id = -1L;
            }
            // Both dates are copied, so later changes to the caller's Date objects do not move
            // this interval; both must be non-null.
            this.startTime = new Date(startTime.getTime());
            this.endTime = new Date(endTime.getTime());
            this.value = value;
        }
        /**
         * @return the id
         */
        public Long getId() {
            return id;
        }
        /**
         * @param id the id to set
         */
        public void setId(Long id) {
            this.id = id;
        }
        /**
         * @return the startTime
         */
        public Date getStartTime() {
            return startTime;
        }
        /**
         * @param startTime the startTime to set
         */
        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }
        /**
         * @return the endTime
         */
        public Date getEndTime() {
            return endTime;
        }
        /**
         * @param endTime the endTime to set
         */
        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }
        /**
         * @return the value
         */
        public long getValue() {
            return value;
        }
        /**
         * @param value the value to set
         */
        public void setValue(long value) {
            this.value = value;
        }
        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "SlmTagValueVO [id=" + id + ", startTime="
                    + startTime + ", endTime=" + endTime + ", value=" + value
                    + "]";
        }
        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Hashes endTime only, matching equals, so values with equal end times collide by
            // design of the key.
            result = prime * result + ((endTime == null) ? 0 : endTime.hashCode());
            return result;
        }
        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SlmTagValueVO other = (SlmTagValueVO) obj;
            if (endTime == null) {
                if (other.endTime != null)
                    return false;
            } else if (!endTime.equals(other.endTime))
                return false;
            return true;
        }

        /* (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(SlmTagValueVO o) {
            if (o == null) {
                return -1;
            }
            // Orders by endTime ascending; a null o sorts this value first. endTime must be set on
            // both sides.
            return endTime.compareTo(o.getEndTime());
        }
        
		/**
		 * id has three states: null for a value not yet stored, which insertValues inserts; -1L
		 * for a value marked as not persistent, which insertValues skips; any other id for an
		 * existing row, which updateValues can rewrite.
		 */
		@Override
		public boolean isPersistent() {
		    // ID -1L marks a value that is not persistent
			return id == null ? false : id.longValue() != -1L;
		}

        public long getPeriodInSeconds() {
            // Whole seconds between start and end, truncated toward zero; e.g. 10:00:00 to
            // 10:05:00 gives 300. Anything under one second, including equal times, gives 0 and is
            // reported as 1, so the result is never 0 for ordered times.
            long result = (endTime.getTime() - startTime.getTime()) / 1000;
            if (result == 0) {
                return 1L;
            }
            return result;
        }
        
        
    }
    

    // Row-limit tokens in SQL_GET_FILES_TO_PROCESS; getScanFiles replaces them with getTopRows and
    // fetchFirstRows output for a positive limit, or with empty text for no limit.
    private static final String SQL_TOP_FILES_TO_PROCESS_PLACEHOLDER = "%SQL_TOP_FILES_TO_PROCESS_PLACEHOLDER%";
    // In the file query, the left join to sam.last_imported_scan plus last_s.computer_id is null
    // keeps only files whose computer, file name and hex sha1 have no imported-scan row. It also
    // needs a name starting with slmtagsearch, a size above 0 and a computer with deleted = 0, and
    // orders by sequence. Its nineteen columns are read by position in getScanFiles.
    private static final String SQL_FETCH_FILES_TO_PROCESS_PLACEHOLDER = "%SQL_FETCH_FILES_TO_PROCESS_PLACEHOLDER%";
    /**
     * Get files (DSF) to import
     * DO NOT re-fetch Slmtag files that were already imported
     * DO NOT fetch Slmtag files with size 0 bytes
     */
    private static final String SQL_GET_FILES_TO_PROCESS =
    		  "select "
    		  + SQL_TOP_FILES_TO_PROCESS_PLACEHOLDER
    		  + "   source_f.computer_id, "
        	  + "   source_f.full_path, "
        	  + "   source_f.file_name, "
        	  + "   source_f.file_size, "
        	  + "   source_f.sha1, "
        	  + "   source_f.encrypt_key, "
        	  + "   source_f.encrypt_iv, "
        	  + "   source_f.version, "
        	  + "   source_f.updated_at, "
        	  + "   d.id, "
        	  + "   source_db.id, "
        	  + "   source_db.host, "
        	  + "   source_db." + surroundWithBrackets( "database" ) + ", "
        	  + "   source_db.username, "
        	  + "   source_db.database_type, "
        	  + "   source_db.windows_authenticated, "
        	  + "   source_db.password, "
        	  + "   source_db.port, "
        	  + "   source_f.sequence "
        	  + "from dbo.datasource_files source_f "
        	  + DBTransformUtility.withUrMSSQL()
        	  + "join dbo.computers comp_p "
        	  + DBTransformUtility.withUrMSSQL()
        	  + " on source_f.computer_id = comp_p.id and comp_p.deleted=0 "
        	  + "join dbo.datasources d "
        	  + DBTransformUtility.withUrMSSQL()
        	  + " on comp_p.datasource_id = d.id "
        	  + "join dbo.datasource_databases source_db "
        	  + DBTransformUtility.withUrMSSQL()
        	  + " on d.bes_database_id = source_db.id "
        	  + " left join sam.last_imported_scan last_s "
        	  + DBTransformUtility.withUrMSSQL()
              + " on last_s.computer_id = source_f.computer_id and "
              + convertSha1()
              + " = last_s.sha1 and last_s.scan_type = source_f.file_name "
              + " where source_f.file_name like 'slmtagsearch%' "
              + " and last_s.computer_id is null "
              + " and source_f.file_size > 0"
              + " order by source_f.sequence "
              + SQL_FETCH_FILES_TO_PROCESS_PLACEHOLDER
              + DBTransformUtility.withUrDB2();



    
    /**
     * Get expanded_usage_types's ID 
     */
    private static final String SQL_GET_TYPE = " select id from sam.expanded_usage_types " 
            + DBTransformUtility.withUrMSSQL()
            + " where type = ? and sub_type = ? "
            + DBTransformUtility.withUrDB2();

    /**
     * Get expanded_usage_types's ID when sub type is NULL
     */
    private static final String SQL_GET_TYPE_NULLABLE = " select id from sam.expanded_usage_types " 
            + DBTransformUtility.withUrMSSQL()
            + " where type = ? and sub_type is null "
            + DBTransformUtility.withUrDB2();
    
    /**
     * Insert new type to expanded_usage_types table, returns generated key
     */
    private static final String SQL_INSERT_TYPE = " insert into sam.expanded_usage_types "
            + " (type, sub_type) "
            + " values (? , ?) ";
            
    /**
     * Get expanded_usage_links's ID 
     */
    private static final String SQL_GET_LINK = " select id from sam.expanded_usage_links " 
            + DBTransformUtility.withUrMSSQL()
            + " where value_hash = ? "
            + DBTransformUtility.withUrDB2();
    
    /**
     * Insert new link to expanded_usage_links table, returns generated key
     */
    private static final String SQL_INSERT_LINK = " insert into sam.expanded_usage_links "
            + " (value_hash, link_value) "
            + " values (? , ?) ";

    /**
     * Get expanded_usage_names's ID 
     */
    private static final String SQL_GET_NAME = " select id from sam.expanded_usage_names " 
            + DBTransformUtility.withUrMSSQL()
            + " where name_hash = ? "
            + DBTransformUtility.withUrDB2();
    
    /**
     * Insert new name to expanded_usage_names table, returns generated key
     */
    private static final String SQL_INSERT_NAME = " insert into "
            + " sam.expanded_usage_names "
            + " (name_hash, name, version, publisher) "
            + " values (? , ? , ? , ?) ";
    
    /**
     * Insert new slm-tag fact
     */
    private static final String SQL_INSERT_FACT = " insert into sam.expanded_usage_facts "
            + " (computer_id, type_id, link_id, name_id, persistent_id, created_at, tags_path, first_seen, last_seen, last_medium_values_sum, last_medium_times_sum) "
            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

    /**
     * Update slm-tag fact
     */
    private static final String SQL_UPDATE_FACT = " update sam.expanded_usage_facts set name_id = ?, last_seen = ?, last_medium_values_sum = ?, last_medium_times_sum = ? where id = ? ";
    
    // Column order here is the order createSlmTagFactVOFromResultSet reads, 1 to 15. The link is
    // left-joined, so a fact without a link row gets a null link_value; types and names are
    // inner-joined, so a fact lacking either row is not returned.
    private static final String SQL_GET_FACTS_COMMON_PART = " select " +
        "   f.id, " +
        "   f.type_id, " +
        "   f.link_id, " +
        "  f.name_id, " +
        "   f.first_seen, " +
        "   f.last_seen, " +
        "   f.persistent_id, " +
        "   f.tags_path, " +
        "   tp.type, " +
        "   tp.sub_type, " +
        "   lnk.link_value, " +
        "   nm.name, " +
        "   nm.version, " +
        "   f.last_medium_values_sum, " +
        "   f.last_medium_times_sum " +
        " from sam.expanded_usage_facts f " +
        DBTransformUtility.withUrMSSQL() +
        "  join sam.expanded_usage_types tp " +
        DBTransformUtility.withUrMSSQL() +
        " on tp.id=f.type_id" + 
        " left  join sam.expanded_usage_links lnk " +
        DBTransformUtility.withUrMSSQL() +
        " on lnk.id=f.link_id " +
        " join sam.expanded_usage_names nm " +
        DBTransformUtility.withUrMSSQL() +
        " on nm.id=f.name_id ";

    /**
     * Get facts for computer id
     */
    private static final String SQL_GET_FACTS_BY_COMPUTER_ID = SQL_GET_FACTS_COMMON_PART 
            + " where f.computer_id=? "
            + DBTransformUtility.withUrDB2();

    
    // All values of one fact; fact_id comes first, so the value columns start at index 2.
    private static final String SQL_GET_VALUES_FOR_FACT = " select v.fact_id, v.id, v.value, v.start_time, v.end_time " +
        " from sam.expanded_usage_values v " +
        DBTransformUtility.withUrMSSQL() +
        " where v.fact_id = ? "
        + DBTransformUtility.withUrDB2();
    
    
    /**
     * Returns values of the computer's facts that end on or after the day of the fact's last seen
     */
    private static final String SQL_GET_LAST_VALUES_FOR_COMPUTER_FACTS = " select v.fact_id, v.id, v.value, v.start_time, v.end_time " +
        " from sam.expanded_usage_facts f " +
        DBTransformUtility.withUrMSSQL() +
        " join sam.expanded_usage_values v " +
        DBTransformUtility.withUrMSSQL() +
        " on f.id = v.fact_id " +
        " where v.end_time >= cast(f.last_seen as date) and f.computer_id = ? " +
        DBTransformUtility.withUrDB2();
    
    
    /**
     * Insert new value
     */
    private static final String SQL_INSERT_VALUE = " insert into sam.expanded_usage_values "
            + " (fact_id, value, start_time, end_time) "
            + " values (?, ?, ?, ?) ";

    /**
     * Update value
     */
    private static final String SQL_UPDATE_VALUE = " update sam.expanded_usage_values "
            + " set value = ?, start_time = ?, end_time = ?"
            + " where id = ? ";

    
    
    /*
    -----------------------  ROLLUP -------------------------------
    */
    
    private static final String SQL_DELETE_ROLLUP = " delete from sam.expanded_usage_rollups "+
            " where updated_at < ?";
    
    // Holds the per-day maximum value of each fact, filled by insertChartDataForFacts and read by
    // the rollup selects.
    public static final String TEMP_CHARTS_TABLE_NAME = sessionTablePrefix() + "expanded_usage_max_charts";

    /**
     * DB2 specific - LISTAGG function
     */
    private static final String SQL_CREATE_ROLLUP_FOR_DB2 =
            " select " + 
            "    f.id as fact_id, " + 
            "    max(c.value) as max_value, " + 
            " ? , " + // GENERATED_AT - must be passed from Java
            "    substr " + 
            "    ( " + 
            "       LISTAGG(concat(concat(concat( ',', c.value_date), ':' ), c.value)) WITHIN GROUP(ORDER BY c.value_date ASC), 2 " + 
            "    ) as chart_data " + 
            "from sam.expanded_usage_facts f " + 
            " left join " +
            TEMP_CHARTS_TABLE_NAME + " c on c.fact_id = f.id " + 
            " group by f.id ";
    
    /**
     * For MS SQL before 2017
     */
    private static final String SQL_CREATE_ROLLUP_FOR_OLD_MSSQL =
            " select " + 
            "   f.id as fact_id, " + 
            "   max(ch.value) as max_value, " + 
            " ? , " + // GENERATED_AT = current time - must be passed from Java
            "   stuff((select ',' + cast(ch2.value_date as varchar(10)) + ':' + cast(ch2.value as varchar(19)) " + 
            "       from " + TEMP_CHARTS_TABLE_NAME +
            " ch2 " +
            "       where ch.fact_id = ch2.fact_id " + 
            "\t\torder by ch2.value_date asc " + 
            "       for xml path('')),1, 1, ''   ) as chart_data " + 
            "from sam.expanded_usage_facts f " + 
            " left join " + TEMP_CHARTS_TABLE_NAME + " ch on f.id = ch.fact_id " + 
            " group by f.id, ch.fact_id ";
    // For MS SQL 2017 or newer string_agg joins value_date:value pairs with commas in date order.
    // The older variant builds the same text with FOR XML PATH('') and strips the leading comma
    // with STUFF; the DB2 variant uses LISTAGG and drops the leading comma with substr from
    // position 2.
    private static final String SQL_CREATE_ROLLUP_FOR_MSSQL =
            " select " + 
            "   f.id as fact_id, " + 
            "   max(ch.value) as max_value, " + 
            " ? , " + // GENERATED_AT = current time - must be passed from Java
            "   string_agg(cast(ch.value_date as varchar(10)) + ':' + cast(ch.value as varchar(19)),',') WITHIN GROUP (ORDER BY ch.value_date) as chart_data " + 
            " from sam.expanded_usage_facts f " + 
            " left join " + TEMP_CHARTS_TABLE_NAME + " ch on f.id = ch.fact_id " + 
            " group by f.id ";
    
    // updateRollupForFacts fills %QUERY_PLACEHOLDER_0% with one of the three selects, whose single
    // ? is the updated_at stamp. A fact with chart rows (D1, 5) and (D2, -1) gets max_value 5 and
    // chart_data D1:5,D2:-1. A fact with no chart rows still gets a row through the left join,
    // with null max_value and null chart_data.
    private static final String SQL_CREATE_ROLLUP =
            " insert into sam.expanded_usage_rollups " +
            " (     fact_id, max_value, updated_at, chart_data  ) %QUERY_PLACEHOLDER_0%";
    
    
    // Declares fact_id, value and value_date; the option text asks createSessionTable for rows
    // that survive commits, no logging, and replacement of an existing copy.
    private static final String SQL_CREATE_TEMP_CHARTS_TABLE = createSessionTable(
        TEMP_CHARTS_TABLE_NAME,
        " ( " +
        "   fact_id               bigint          not null, " + 
        "   value                 bigint          not null, " + 
        "   value_date            date            not null " + 
        " ) ",
        " on commit preserve rows  not logged on rollback delete rows  with replace ");
            
    // Indexes fact_id, the column every join, grouping and delete on the charts table uses.
    private static final String SQL_CREATE_INDEX_1_TEMP_CHARTS =
            " create index " + indexNamePrefix("session")
                + "tmp_charts_idx1 on " + TEMP_CHARTS_TABLE_NAME + " ( " +
            "   fact_id" +
            "  ) ";
    
    /**
     * Remember to pass as parameters (dayGMTDate, nextDayGMTDate, dayGMTDate).
     */
    private static final String SQL_CREATE_CHARTS_PER_DAY = " insert into " + TEMP_CHARTS_TABLE_NAME 
        + " ( " + 
        " fact_id, value, value_date " + 
        " ) " + 
        " select  f.id," +
        " case when max(tmp.v2) is null then -1 else max(tmp.v2) end, ? " +  // GMTday date (to import)
        " from sam.expanded_usage_facts f " + 
        " left join " + 
            " ( " + 
            "    select " + 
            "    v.fact_id, max(v.value) as v2 " + 
            "    from sam.expanded_usage_values v " + 
            "    where v.start_time < ? " +  // GMTday + 1d  
            "    and v.end_time > ? " +  // GMTday
            "    group by v.fact_id " + 
            " ) " +
            " as tmp on f.id = tmp.fact_id " + 
            " group by f.id ";
    
    // Deletes all rows of facts whose rows are all -1, meaning no value overlapped any loaded day.
    // Facts with at least one real day keep their -1 rows, which then appear in chart_data as days
    // with value -1.
    private static final String SQL_REMOVE_CHARTS_FOR_FACTS_WITHOUT_ANY_VALUES = " delete from " + TEMP_CHARTS_TABLE_NAME + 
            " where fact_id not in (" +
            " \tselect distinct fact_id from " + TEMP_CHARTS_TABLE_NAME + " where value <> -1 " +
            " )";
    
    /*
    -----------------------  END ROLLUP -------------------------------
    */
    
    

    /**
     * Delete old values during pruning
     * If pruneICPData is false do not delete values for ICP data
     */
    private static final int DELETE_BATCH_RATE = 100*1000;
    // The inner select caps each execution at DELETE_BATCH_RATE (100000) ids;
    // %QUERY_PLACEHOLDER_0% takes either nothing or SQL_NOT_INCLUDE_ICP_DATA_PART. The single
    // parameter is the end_time cut-off.
    private static final String SQL_DELETE_OLD_VALUES =
        "delete from sam.expanded_usage_values where id in " +
            "(select " + getTopRows( DELETE_BATCH_RATE ) +
            "     id  from " +
            "     sam.expanded_usage_values " +
            " where " +
            "   end_time < ? " +
            "%QUERY_PLACEHOLDER_0%" +
            fetchFirstRows( DELETE_BATCH_RATE ) + ")";

    
    // Excludes values of facts whose computer has an ibm.computer_hw row with os_name k8s_cluster.
    private static final String SQL_NOT_INCLUDE_ICP_DATA_PART = 
        " and fact_id not in " +
        "\t\t(select id from sam.expanded_usage_facts where computer_id in " +
        "\t\t\t(select computer_id from ibm.computer_hw where os_name = 'k8s_cluster')" +
        "\t\t)";

    
    /**
     * Remove selected values
     */
    private static final String SQL_DELETE_VALUES_BY_IDS = "delete from sam.expanded_usage_values where id in " + IN_CLAUSE;
    
    /**
     * Delete rollups and facts with old value
     */
    private static final String LAST_SEEN_PLACEHOLDER = "%LAST_SEEN_PLACEHOLDER%";
    
    
    // Finds facts last seen before the day literal put in by deleteFactsOlderThen that have no
    // value rows at all, using the anti-join on v.fact_id is null. The result fills a session temp
    // table that both deletes below read.
    private static final String SQL_DELETE_OLD_FACTS_INSERT_FOR_SELECT_FOR_TMP_TABLE =
        "select " +
        "     f.id " +
        " from " +
        "     sam.expanded_usage_facts f " +
        " left join" +
        " sam.expanded_usage_values v on v.fact_id = f.id " +
        " where " +
        "  f.last_seen < " + LAST_SEEN_PLACEHOLDER + " " +
        "\tand v.fact_id is null ";

    // deleteFactsOlderThen runs this rollup delete before the fact delete, so no rollup is left
    // pointing at a removed fact.
    private static final String SQL_DELETE_ROLLUPS_FOR_OLD_FACTS = "delete from sam.expanded_usage_rollups where fact_id in " + IN_CLAUSE ;
    private static final String SQL_DELETE_OLD_FACTS = "delete from sam.expanded_usage_facts where id in " + IN_CLAUSE ;
   
    
    /**
     * Deletes values older than given date. If pruneICPData is false do not delete values for ICP data
     */
    public boolean deleteValuesOlderThen(Date time, boolean pruneICPData) throws SlmException {
        Connection con = null;
        PreparedStatement stmtDelete = null;
        boolean somethingWasRemoved = false;
        try {
            con = getConnection();
            stmtDelete = con.prepareStatement(SQL_DELETE_OLD_VALUES.replace("%QUERY_PLACEHOLDER_0%",
                                                                         pruneICPData ? "" : SQL_NOT_INCLUDE_ICP_DATA_PART));
            DBUtility.setGmtTimestamp(stmtDelete, 1, time);
            int deletedCount = 0;
            // Repeats the capped delete until a pass removes fewer than 100000 rows, committing
            // after each pass that removed something. E.g. 250000 old rows go as 100000, 100000
            // and 50000; with exactly 200000 a third pass removes 0 and ends the loop.
            do {
                deletedCount = stmtDelete.executeUpdate();
                if (deletedCount > 0) {
                    somethingWasRemoved = true;
                    con.commit();
                }
            } while (deletedCount == DELETE_BATCH_RATE);
            // This commit also runs when nothing was deleted at all.
            con.commit();
                
            
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException( e );
        } finally {
            DBUtility.close(stmtDelete);
        }
        
        // true when any pass removed at least one row.
        return somethingWasRemoved;
        
    }
    
    public void deleteValuesByIDs(Set<Long> valuesIdsToBeRemove) throws SlmException {
        Connection con = getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The ids are loaded into a session temp table whose select replaces IN_CLAUSE;
            // try-with-resources closes that table after the delete and its commit.
            SessionTmpTable tmpTable = new SessionTmpTable( con, valuesIdsToBeRemove );
            try (SessionTmpTable ignored = tmpTable) {
                stmt = con.prepareStatement( SQL_DELETE_VALUES_BY_IDS.replaceFirst( IN_CLAUSE,
                                                                                    tmpTable.returnSurroundedSelect() ) );
                stmt.executeUpdate();
                con.commit();
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
    }
    
    /**
     * Deletes facts (and their rollups) last seen before given date that have no values
     */
    public boolean deleteFactsOlderThen(Date time) throws SlmException {
        final String METHOD = "deleteFactsOlderThen";
        LT.enter(CLASS_NAME, METHOD);
        Connection con = getConnection();
        PreparedStatement stmtDelete = null;
        boolean somethingWasRemoved = false;
        // SessionTmpTable takes only query text, so the cut-off is written in as a day literal
        // from DBUtility.printDay rather than bound as a parameter.
        String query = SQL_DELETE_OLD_FACTS_INSERT_FOR_SELECT_FOR_TMP_TABLE.replace(LAST_SEEN_PLACEHOLDER, DBUtility.printDay( time ));
        try {
            SessionTmpTable tmpTable = new SessionTmpTable(con, query);
            try  (SessionTmpTable ignored = tmpTable) {
                int deletedCount = 0;
                // Both deletes use the same temp table select, so they act on the same fact ids.
                stmtDelete = con.prepareStatement(SQL_DELETE_ROLLUPS_FOR_OLD_FACTS.replace(IN_CLAUSE, tmpTable.returnSurroundedSelect()));
                stmtDelete.executeUpdate();
                DBUtility.close(stmtDelete);
                
                stmtDelete = con.prepareStatement(SQL_DELETE_OLD_FACTS.replace( IN_CLAUSE, tmpTable.returnSurroundedSelect()));
                // Only the fact delete count decides the result; rollups removed without any fact
                // removed still return false.
                deletedCount = stmtDelete.executeUpdate();
                if (deletedCount > 0) {
                    somethingWasRemoved = true;
                }
                // One commit covers both deletes.
                con.commit();
            }
            
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException( e );
        } finally {
            DBUtility.close(stmtDelete);
        }
        
        return somethingWasRemoved;
    }

    /**
     * GET files (DSF) for/with SLM Tags scans with info about data sources in a Map:
     * Key - computer_id
     * Value - ScanFileVo list ordered by sequence
     */
    public Map<Long, List<ScanFileDAO.ScanFileVo>> getScanFiles(Integer numberOfFilesToFetch)
            throws SlmException {
        final String METHOD = "getScanFiles";
        LT.debug("Enter " + CLASS_NAME + "::" + METHOD);

        // An empty map, never null, is returned when no file qualifies or the limit is 0.
        Map<Long, List<ScanFileDAO.ScanFileVo>> theMap = new HashMap<>();
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            connection = getConnection();
            String query = SQL_GET_FILES_TO_PROCESS;
            // null or negative means no limit, and both tokens are emptied; 0 returns the empty
            // map before any query runs; e.g. 50 limits the select to the first 50 files by
            // sequence through both getTopRows and fetchFirstRows.
            if (numberOfFilesToFetch != null && numberOfFilesToFetch >= 0) {
                if (numberOfFilesToFetch == 0) {
                    return theMap;
                }
            	query = query.replaceFirst(SQL_TOP_FILES_TO_PROCESS_PLACEHOLDER, getTopRows(numberOfFilesToFetch))
                    .replaceFirst(SQL_FETCH_FILES_TO_PROCESS_PLACEHOLDER, fetchFirstRows ( numberOfFilesToFetch ));
            } else {
            	query = query.replaceFirst(SQL_TOP_FILES_TO_PROCESS_PLACEHOLDER, "")
            			.replaceFirst( SQL_FETCH_FILES_TO_PROCESS_PLACEHOLDER, "" );
            }
            stmt = connection.prepareStatement(query);

            rs = stmt.executeQuery();
            // Decrypted passwords keyed by source database id, so each distinct database is
            // decrypted once per call even when many files share it.
            Map<Long, String> decryptedPasswordsPerDBId = new HashMap<>();
            SUASecurityService security = SUASecurityServiceImpl.getInstance();
            while (rs.next()) {
                ScanFileDAO.ScanFileVo vo = new ScanFileDAO.ScanFileVo();

                // Columns are read in select order, 1 to 19; i must advance past every column,
                // read or skipped, to stay aligned with the query.
                int i = 1;
                vo.setComputerId(DBUtility.getLong(rs, i++));
                vo.setFilePath(DBUtility.getString(rs, i++));
                vo.setFileName(DBUtility.getString(rs, i++));
                vo.setFileSize(DBUtility.getLong(rs, i++));
                vo.setSha1(DBUtility.getString(rs, i++));
                vo.setEncryptKey(DBUtility.getBytes(rs, i++));
                vo.setEncryptIV(DBUtility.getBytes(rs, i++));
                vo.setVersion(DBUtility.getString(rs, i++));
                vo.setUpdatedAt(DBUtility.getGmtTimestamp(rs, i++));
                vo.setDatasourceId(DBUtility.getLong(rs, i++));

                Long databaseID = DBUtility.getLong(rs, i++);
                vo.setHost(DBUtility.getString(rs, i++));
                vo.setDatabase(DBUtility.getString(rs, i++));
                vo.setUser(DBUtility.getString(rs, i++));
                vo.setDbType(DBUtility.getString(rs, i++));

                // windows_authenticated is read only for MS SQL sources; for any other type column
                // 16 is skipped and the flag keeps whatever ScanFileVo holds by default.
                if ("mssql".equalsIgnoreCase(vo.getDbType())) {
                    vo.setWindowsAuthenticated(DBUtility.getBoolean(rs, i++));
                } else {
                    i++;
                }

                // Column 17 is decrypted only for sources without Windows authentication and only
                // on the first file of each database; a cache hit or Windows authentication skips
                // the column. E.g. three files on database 4 decrypt once and reuse the result
                // twice.
                if (!vo.isWindowsAuthenticated()) {
                    if (decryptedPasswordsPerDBId.containsKey(databaseID)) {
                        vo.setPass(decryptedPasswordsPerDBId.get(databaseID));
                        i++;
                    } else {
                        String decryptedPassword = security.decryptDatabasePassword(DBUtility.getString(rs, i++));
                        decryptedPasswordsPerDBId.put(databaseID, decryptedPassword);
                        vo.setPass(decryptedPassword);
                    }
                } else {
                    i++;
                }

                // A null port is read as -1.
                vo.setPort(DBUtility.getOptInt(rs, i++, -1));
                vo.setSequence(DBUtility.getLong(rs, i++));

                if (LT.isDebugLoggingMode()) {
                    LT.debug("Result from datasource_files: " + vo.toString());
                }


                // Files are grouped per computer; rows arrive ordered by sequence, so each list
                // stays in sequence order.
                if (theMap.containsKey(vo.getComputerId())) {
                    theMap.get(vo.getComputerId()).add(vo);
                } else {
                    LinkedList<ScanFileDAO.ScanFileVo> vos = new LinkedList<>();
                    vos.add(vo);
                    theMap.put(vo.getComputerId(), vos);
                }
            }
        } catch (SQLException e) {
            // SQL and decryption failures are both logged and reported as the same CODDB3013E
            // code, without the original exception attached.
            LT.error(CLASS_NAME, METHOD, e.getLocalizedMessage());
            throw new SlmException("CODDB3013E");
        } catch (InitializationException e) {
            LT.error(CLASS_NAME, METHOD, e.getLocalizedMessage());
            throw new SlmException("CODDB3013E");
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
        }
        LT.debug("Exit " + CLASS_NAME + "::" + METHOD);
        return theMap;
    }
    
    /**
     * Maps from types to ID's
     */
    public static Map<String, Long> types = new HashMap<>();
    // Joins type and subType into the key of types, e.g. type A and subType B give A|B; a null
    // subType appears as the text null.
    private static final String KEY_SEPARATOR = "|";
    
    /**
     * Logic for getting type Id, insert if not existent
     */
    public synchronized Long getOrInsertType(String type, String subType) throws SlmException {
        // A cache hit returns without touching the database; the static map is shared by every
        // SlmTagsDAO instance and nothing here removes entries.
        String key = type + KEY_SEPARATOR + subType;
        if (types.containsKey(key)) { 
            return types.get(key);
        }
        

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Long theId = null;
        int res = -1;
        String msg;
        
        try {
            con = getConnection();
            
            // A null subType needs the is null query, because sub_type = ? with a null parameter
            // matches no row in SQL.
            if (null == subType) {
                stmt = con.prepareStatement(SQL_GET_TYPE_NULLABLE);
            } else {
                stmt = con.prepareStatement(SQL_GET_TYPE);
                DBUtility.setOptDbString(stmt, 2, subType);
            }
            DBUtility.setOptDbString(stmt, 1, type);
            rs = stmt.executeQuery();
            
            // An existing row is cached and returned with no insert and no commit.
            if (rs.next()) {
                theId = DBUtility.getOptLong(rs, 1);
                types.put(key, theId);
                return theId;
            }
            
            DBUtility.close(stmt);
            // Not found: the lookup statement is closed, the pair is inserted, and the id comes
            // from the generated keys.
            stmt = con.prepareStatement(SQL_INSERT_TYPE, Statement.RETURN_GENERATED_KEYS);
            DBUtility.setOptDbString(stmt, 1, type);
            DBUtility.setOptDbString(stmt, 2, subType);
            res = stmt.executeUpdate();
            
            if (LT.isDebugLoggingMode()) {
                msg = "Number of inserted new types = " + res;
                LT.debug(CLASS_NAME, msg);
            }
            DBUtility.close(rs);
            rs = stmt.getGeneratedKeys();
            
            // Without a generated key theId stays null and nothing is cached.
            if (rs.next()) {
                theId = DBUtility.getOptLong(rs, 1);
                types.put(key, theId);
            }
            con.commit();
        } catch (SQLException e) {
            LT.warning(e.getMessage());
            throw SqlUtility.sqlToSlmException( e );
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
        }
        return theId;
    }
    
    
    /**
     * Logic for getting link Id, insert if not existent
     */
    public synchronized Long getOrInsertLink(String instanceId, String instanceHash) throws SlmException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // -1 is returned when the insert yields no generated key. Links are not cached, so every
        // call queries sam.expanded_usage_links by hash.
        Long theId = new Long(-1L);
        int res = -1;
        String msg;
        
        try {
            con = getConnection();
            stmt = con.prepareStatement(SQL_GET_LINK);
            DBUtility.setOptDbString(stmt, 1, instanceHash);
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                theId = DBUtility.getOptLong(rs, 1);
                return theId;
            }
            
            DBUtility.close(stmt);
            stmt = con.prepareStatement(SQL_INSERT_LINK, Statement.RETURN_GENERATED_KEYS);
            // The hash is the lookup key; the full instance id is stored as link_value, which the
            // fact queries return as instanceId.
            DBUtility.setOptDbString(stmt, 1, instanceHash);
            DBUtility.setOptDbString(stmt, 2, instanceId);
            res = stmt.executeUpdate();
            
            if (LT.isDebugLoggingMode()) {
                msg = "Number of inserted new links = " + res;
                LT.debug(CLASS_NAME, msg);
            }
            DBUtility.close(rs);
            rs = stmt.getGeneratedKeys();
            if (rs.next()) {
                theId = DBUtility.getOptLong(rs, 1);
            }
            con.commit();
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException( e );
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
        }
        return theId;
    }
    
    /**
     * Maps from name hashes to ID's
     */
    public static Map<String, Long> names = new HashMap<>();
    public static Date minValueDate = null;
    // Batch size after which updateValues and insertValues execute and commit a partial batch.
    private static final int INSERT_UPDATE_BATCH_RATE = 10000;
    
    
    /**
     * Logic for getting name Id, insert if not existent
     */
    public synchronized Long getOrInsertName(String publisher, String name, String version, String nameHash) throws SlmException {
        // Names are cached by nameHash alone, so a later call with the same hash returns the
        // cached id whatever name, version or publisher it passes.
        if (names.containsKey(nameHash)) { 
            return names.get(nameHash);
        }


        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmtg = null;
        ResultSet rs = null;
        // -1 stays when the insert yields no generated key, and that result is not cached.
        Long theId = new Long(-1L);
        int res = -1;
        String msg;
        
        try {
            con = getConnection();
            
            // Lookup and insert use separate statements, both closed in the finally block.
            stmtg = con.prepareStatement(SQL_GET_NAME);
            DBUtility.setOptDbString(stmtg, 1, nameHash);
            rs = stmtg.executeQuery();
            
            if (rs.next()) {
                theId = DBUtility.getOptLong(rs, 1);
                names.put(nameHash, theId);
                return theId;
            }
            
            stmt = con.prepareStatement(SQL_INSERT_NAME, Statement.RETURN_GENERATED_KEYS);
            DBUtility.setOptDbString(stmt, 1, nameHash);
            DBUtility.setOptDbString(stmt, 2, name);
            DBUtility.setOptDbString(stmt, 3, version);
            DBUtility.setOptDbString(stmt, 4, publisher);
            res = stmt.executeUpdate();
            
            if (LT.isDebugLoggingMode()) {
                msg = "Number of inserted new names = " + res;
                LT.debug(CLASS_NAME, msg);
            }
            DBUtility.close(rs);
            rs = stmt.getGeneratedKeys();
            if (rs.next()) {
                theId = DBUtility.getOptLong(rs, 1);
                names.put(nameHash, theId);
            }
            con.commit();
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException( e );
        } finally {
            DBUtility.close(stmtg);
            DBUtility.close(stmt);
            DBUtility.close(rs);
        }
        
        return theId;
    }
    
    /**
     * Updates name, last seen and medium sums of the fact
     */
    public void updateFact(SlmTagFactVO vo) throws SlmException {
        
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = getConnection();

            // Rewrites name_id, last_seen and both medium sums of the row with vo's id; other
            // columns keep their inserted values. No commit is issued in this method.
            stmt = con.prepareStatement(SQL_UPDATE_FACT);
            DBUtility.setLong(stmt, 1, vo.getNameId());
            DBUtility.setGmtTimestamp(stmt, 2, vo.getLastSeen());
            DBUtility.setLong(stmt, 3, vo.getLastMediumValuesSum());
            DBUtility.setLong(stmt, 4, vo.getLastMediumTimesSum());
            DBUtility.setLong(stmt, 5, vo.getId());

            stmt.executeUpdate();
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
        }
    }

    
    /**
     * Inserts new fact and stores its generated id in the given VO, values aren't embedded
     */
    public SlmTagFactVO getOrInsertFact(SlmTagFactVO vo, Date importTime) throws SlmException {
        
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = getConnection();

            // Always inserts; no lookup precedes the insert. importTime becomes created_at, and,
            // unlike the lookup methods, no commit is issued here.
            stmt = con.prepareStatement(SQL_INSERT_FACT, Statement.RETURN_GENERATED_KEYS);
            DBUtility.setLong(stmt, 1, vo.getComputerId());
            DBUtility.setLong(stmt, 2, vo.getTypeId());
            DBUtility.setLong(stmt, 3, vo.getLinkId());
            DBUtility.setLong(stmt, 4, vo.getNameId());
            DBUtility.setOptDbString(stmt, 5, vo.getPersistentId());
            DBUtility.setGmtTimestamp(stmt, 6, importTime);
            DBUtility.setOptDbString(stmt, 7, vo.getTagsPath());
            DBUtility.setGmtTimestamp(stmt, 8, vo.getFirstSeen());
            DBUtility.setGmtTimestamp(stmt, 9, vo.getLastSeen());
            DBUtility.setLong(stmt, 10, vo.getLastMediumValuesSum());
            DBUtility.setLong(stmt, 11, vo.getLastMediumTimesSum());
            stmt.executeUpdate();
            rs = stmt.getGeneratedKeys();
            Long id = null;
            
            if (rs.next()) {
                id = DBUtility.getOptLong(rs, 1);
            }
            // vo gets the generated id, or null when the driver returns none, and the same object
            // is returned.
            vo.setId(id);
        } catch (SQLException e) {
            String errorMsg = "Error while inserting record: " + vo.toString();
            LT.warning(CLASS_NAME, "insertFact", errorMsg);
            throw SqlUtility.sqlToSlmException( e );
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
        }

        return vo;
    }
    


    
    /**
     * Updates values
     */
    public void updateValues(Collection<SlmTagValueVO> values) throws SlmException {
        // Empty input returns before a connection is taken.
        if (values.size() == 0) {
            return;
        }
        Connection con = null;
        PreparedStatement stmt = null;
        Iterator <SlmTagValueVO> iValues = values.iterator();
        
        try {
            con = getConnection();
            stmt = con.prepareStatement(SQL_UPDATE_VALUE);
            
            SlmTagValueVO value;
            
            int internalCounter = 0;
            while (iValues.hasNext()) {
                value = iValues.next();
                // Each value is rewritten by its id, so every value passed must already carry the
                // id of an existing row.
                DBUtility.setLong(stmt, 1, value.getValue());
                DBUtility.setGmtTimestamp(stmt, 2, value.getStartTime());
                DBUtility.setGmtTimestamp(stmt, 3, value.getEndTime());
                DBUtility.setLong(stmt, 4, value.getId());
                stmt.addBatch();
                
                internalCounter++;
                
                // Partial batches are executed and committed along the way, so a later failure can
                // leave earlier batches committed.
                if ((internalCounter + 1) % INSERT_UPDATE_BATCH_RATE == 0) {
                    stmt.executeBatch();
                    con.commit();
                    stmt.clearBatch();
                }
            }
            stmt.executeBatch();
            con.commit();
        } catch (SQLException e) {
            // Batch failures often chain the driver's detailed cause; when present, that chained
            // exception is logged and converted instead of the outer one.
            SQLException e2 = e.getNextException();
            if (e2 != null) {
                LT.warning(CLASS_NAME, "Error while executing update values batch - " + e2.getMessage());
                throw SqlUtility.sqlToSlmException( e2 );    
            }
            LT.warning(CLASS_NAME, "Error while executing update values batch - " + e.getMessage());
            throw SqlUtility.sqlToSlmException( e );
        } finally {
            DBUtility.close(stmt);
        }
    }
    
    /**
     * Inserts values that don't have an id yet
     */
    public void insertValues(Long factId, TreeSet<SlmTagValueVO> values) throws SlmException {
        if (values.size() == 0) {
            return;
        }
        
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Iterator <SlmTagValueVO> iValues = values.iterator();
        
        try {
            con = getConnection();
            stmt = con.prepareStatement(SQL_INSERT_VALUE);
            
            SlmTagValueVO value;
            // fact_id is bound once; JDBC keeps a parameter's value across addBatch calls until it
            // is set again or cleared, so every batched row gets factId.
            DBUtility.setLong(stmt, 1, factId);
            
            int internalCounter = 0;
            while (iValues.hasNext()) {
                value = iValues.next();
                // Only values with a null id are inserted; -1L and stored ids are skipped, and
                // inserted values do not get their new ids back.
                if (value.getId() == null) {
                    DBUtility.setLong(stmt, 2, value.getValue());
                    DBUtility.setGmtTimestamp(stmt, 3, value.getStartTime());
                    DBUtility.setGmtTimestamp(stmt, 4, value.getEndTime());
                    stmt.addBatch();
                    
                    internalCounter++;
                    if ((internalCounter + 1) % INSERT_UPDATE_BATCH_RATE == 0) {
                        stmt.executeBatch();
                        con.commit();
                        stmt.clearBatch();
                    }
                }
            }
            // The last batch can be empty when every value was skipped or the count landed on a
            // flush.
            stmt.executeBatch();
            con.commit();
        } catch (SQLException e) {
            SQLException e2 = e.getNextException();
            if (e2 != null) {
                LT.warning(CLASS_NAME, "Error while executing insert values batch - " + e2.getMessage());
                throw SqlUtility.sqlToSlmException( e2 );    
            }
            LT.warning(CLASS_NAME, "Error while executing insert values batch - " + e.getMessage());
            throw SqlUtility.sqlToSlmException( e );
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
        }
    }
    
    /**
     * Rollups are marked with "updated_at" datetime. Rollups with updated_at < lastSuccessfullImport are deleted,
     * then rollups of all facts are created from the temporary charts table with updated_at = currentImportTime.
     */
    public long updateRollupForFacts(Date lastSuccessfullImport, Date currentImportTime) throws SlmException {
        final String METHOD = "updateRollupsForFacts";
        LT.enter(CLASS_NAME, METHOD);
        Connection con = null;
        PreparedStatement stmt = null;
        int res = -1;
        
        try {
            con = getConnection();
            // Rollups stamped before lastSuccessfullImport are deleted first; rollups stamped at
            // or after it stay.
            stmt = con.prepareStatement(SQL_DELETE_ROLLUP);
            DBUtility.setGmtTimestamp(stmt, 1, lastSuccessfullImport);
            stmt.executeUpdate();
            DBUtility.close(stmt);
            // DB2 uses LISTAGG, MS SQL 2017 or newer string_agg, older MS SQL FOR XML; all three
            // read the charts table, so it must exist and hold the day rows on this connection.
            stmt = con.prepareStatement(
                    SQL_CREATE_ROLLUP.replace( "%QUERY_PLACEHOLDER_0%",
                        DBTransformUtility.isDB2() ? SQL_CREATE_ROLLUP_FOR_DB2 :
                            SlmSystem.getInstance().isMSSQL2017OrNewer() ?
                                                    SQL_CREATE_ROLLUP_FOR_MSSQL :
                                                    SQL_CREATE_ROLLUP_FOR_OLD_MSSQL ));
            // The one parameter is the updated_at stamp shared by all new rollups.
            DBUtility.setGmtTimestamp(stmt, 1, currentImportTime);
            res = stmt.executeUpdate();
            DBUtility.close(stmt);
            // Table statistics are refreshed after the insert; res is the number of rollup rows
            // inserted, one per fact. No commit is issued here.
            DBUtility.runRunstatsOnTable(con, "sam.expanded_usage_rollups");
            return res;
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException( e );
        } finally {
            DBUtility.close(stmt);
        }
    }
    
    /**
     * Retrieving list of facts for computer, without values
     */
    public List<SlmTagFactVO> getSlmFactsForComputer(Long computerId) throws SlmException {
        List<SlmTagFactVO> ret = new LinkedList<>();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = getConnection();

            stmt = con.prepareStatement(SQL_GET_FACTS_BY_COMPUTER_ID);
            DBUtility.setLong(stmt, 1, computerId);
            rs = stmt.executeQuery();
            
            SlmTagFactVO val;
            while (rs.next()) {
                // The fact select has no computer column, so computerId is copied from the
                // argument.
                val = createSlmTagFactVOFromResultSet(rs);
                val.setComputerId(computerId);
                ret.add(val);
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException( e );
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
        }
        
        return ret;
    }
    
    /**
     * Retrieving values
     */
    public TreeSet<SlmTagValueVO> getLastValuesForFact(Long factId) throws SlmException {
        TreeSet<SlmTagValueVO> ret = new TreeSet<>();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = getConnection();

            // Reads every value of the fact, not only recent ones; values with the same end_time
            // collapse into the first one added, because the TreeSet compares by end_time.
            stmt = con.prepareStatement(SQL_GET_VALUES_FOR_FACT);
            DBUtility.setLong(stmt, 1, factId);
            rs = stmt.executeQuery();
            
            SlmTagValueVO val;
            while (rs.next()) {
                val = createSlmTagValueVOFromResultSet(rs, 2);
                ret.add(val);
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException( e );
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
        }
        
        return ret;
    }
    
    
    /**
     * Retrieving last values for fact id attached to computer. All values that end
     * on or after the day of last_seen
     */
    public HashMap<Long, TreeSet<SlmTagValueVO>> getLastValuesForComputerFacts(Long computerId) throws SlmException {
        HashMap<Long, TreeSet<SlmTagValueVO>> ret = new HashMap<>();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = getConnection();

            // cast(f.last_seen as date) drops the time of day, so for last_seen D 15:30 every
            // value ending at or after D 00:00 is returned.
            stmt = con.prepareStatement(SQL_GET_LAST_VALUES_FOR_COMPUTER_FACTS);
            DBUtility.setLong(stmt, 1, computerId);
            rs = stmt.executeQuery();
            
            SlmTagValueVO val;
            Long factId;
            while (rs.next()) {
                factId = DBUtility.getLong(rs, 1);
                val = createSlmTagValueVOFromResultSet(rs, 2);
                // Values are grouped into one end-time-ordered set per fact id; facts without such
                // values get no key.
                if (ret.containsKey(factId)) {
                    ret.get(factId).add(val);
                } else {
                    TreeSet<SlmTagValueVO> set = new TreeSet<>();
                    set.add(val);
                    ret.put(factId, set);
                }
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException( e );
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
        }
        
        return ret;
        
    }
    
    
    // Reads id, value, start and end from four consecutive columns starting at i, so the same
    // reader serves queries with extra leading columns.
    private SlmTagValueVO createSlmTagValueVOFromResultSet(ResultSet rs, int i) throws SQLException {
        SlmTagValueVO val = new SlmTagValueVO();
        val.setId(DBUtility.getLong(rs, i++));
        val.setValue(DBUtility.getLong(rs, i++));
        val.setStartTime(DBUtility.getGmtTimestampAsDate(rs, i++));
        val.setEndTime(DBUtility.getGmtTimestampAsDate(rs, i++));
        return val;
    }
    
    // Positions follow SQL_GET_FACTS_COMMON_PART; link_value goes into instanceId, and the string
    // setters truncate exactly as they do for scan data.
    private SlmTagFactVO createSlmTagFactVOFromResultSet(ResultSet rs) throws SQLException {
        SlmTagFactVO val = new SlmTagFactVO();
        val.setId(DBUtility.getLong( rs, 1 ));
        val.setTypeId(DBUtility.getLong( rs, 2 ));
        val.setLinkId(DBUtility.getLong( rs, 3 ));
        val.setNameId(DBUtility.getLong( rs, 4 ));
        val.setFirstSeen(DBUtility.getGmtTimestampAsDate( rs, 5 ));
        val.setLastSeen(DBUtility.getGmtTimestampAsDate( rs, 6 ));
        val.setPersistentId(DBUtility.getOptString( rs, 7 ));
        val.setTagsPath(DBUtility.getOptString( rs, 8 ));
        val.setType(DBUtility.getOptString( rs, 9 ));
        val.setSubType(DBUtility.getOptString( rs, 10 ));
        val.setInstanceId(DBUtility.getOptString( rs, 11 ));
        val.setName(DBUtility.getOptString( rs, 12 ));
        val.setVersion(DBUtility.getOptString( rs, 13 ));
        val.setLastMediumValuesSum(DBUtility.getLong( rs, 14 ));
        val.setLastMediumTimesSum(DBUtility.getLong( rs, 15 ));
        return val;
    }

    public void prepareChartsTempTable() throws SlmException {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = getConnection();
            // On MS SQL an existing table is dropped before the create; on DB2 the with replace
            // option in the declaration handles an existing copy.
            if (!isDB2()) {
                DBUtility.dropTable(TEMP_CHARTS_TABLE_NAME, con, true);
            }
            
            pstmt = con.prepareStatement(SQL_CREATE_TEMP_CHARTS_TABLE);
            pstmt.executeUpdate();
            DBUtility.close(pstmt);
            // The fact_id index is created right after the table, on the same connection.
            pstmt = con.prepareStatement(SQL_CREATE_INDEX_1_TEMP_CHARTS);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(pstmt);
        }
        
    }

    public void removeRecordsForFactsWithoutAnyValues() throws SlmException {
        final String METHOD = "removeRecordsForFactsWithoutAnyValues";
        LT.enter(CLASS_NAME, METHOD);
        Connection con = null;
        PreparedStatement stmt = null;
        
        try {
            con = getConnection();
            // Deletes from the charts table without committing in this method.
            stmt = con.prepareStatement(SQL_REMOVE_CHARTS_FOR_FACTS_WITHOUT_ANY_VALUES);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }
    }

    
    /**
     * Inserts maximum value of each fact for the given GMT day into the temporary charts table
     */
    public long insertChartDataForFacts(Date date) throws SlmException {
        final String METHOD = "insertChartDataForFacts";
        LT.enter(CLASS_NAME, METHOD);
        Connection con = null;
        PreparedStatement stmt = null;
        long res = 0;
        try {
            con = getConnection();
            // Adds one row per fact for the day: the largest value whose interval overlaps the
            // day, start_time before the next GMT day and end_time after date, or -1 when none
            // overlaps. E.g. a value from D-1 22:00 to D 02:00 counts for day D, while one ending
            // exactly at D 00:00 does not.
            stmt = con.prepareStatement(SQL_CREATE_CHARTS_PER_DAY);
            DBUtility.setDate(stmt, 1, date);
            // nextDay is a copy, so advancing it by one GMT day leaves date unchanged for
            // parameters 1 and 3.
            Date nextDay = new Date(date.getTime());
            DateUtil.addDaysGMT(nextDay, 1);
            DBUtility.setGmtTimestamp(stmt, 2, nextDay);
            DBUtility.setGmtTimestamp(stmt, 3, date);
            // Returns the number of rows inserted, which equals the number of facts, since every
            // fact gets a row.
            res = stmt.executeUpdate();
            return res;
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }
    }

	// Turns the binary sha1 of datasource_files into hex text to compare with
	// last_imported_scan.sha1: DB2 yields lowercase hex, MS SQL uses convert style 2, hex without
	// a 0x prefix.
	private static String convertSha1() {
		if (DBTransformUtility.isDB2()) {
			return " lower(cast(hex(source_f.sha1) as varchar(255))) ";
		}
		return " convert(nvarchar(max),source_f.sha1,2) ";
	}


}
