/*
 * Builds and runs a SQL query that lists IBM software products with instances in one computer
 * group during a reporting period, then turns the rows into value objects for one page of results.
 * returnNewSQL fills the placeholders in the NEW_PRODUCTS template in a fixed order. It first
 * inserts a product_instances header chosen by getFilterString, then a filter section of
 * per-filter product-id selects joined with INTERSECT, then the status condition, and last the
 * order by list. findProducts binds the group id and day-bounded timestamps, reads every row,
 * keeps only the requested window, and stamps each kept object with the row total. On databases
 * other than DB2 it sets SET ROWCOUNT on the connection before the query and resets it to 0
 * afterwards.
 */
package com.ibm.license.mgmt.dao.swinv;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.AbstractFilter;
import com.ibm.license.mgmt.util.filters.SoftwareInventoryDetailsFilters;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * The Data Access Object for the Software Inventory Product Level page
 */
public class SoftwareInventoryProductLevelDAO extends SoftwareInventoryAbstractDAO {

    static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String		CLASS_NAME	   = SoftwareInventoryProductLevelDAO.class.getName();
    /**
     * Replaced by fillSortOrderColumnValue with the order by list; replaceFirst reads it as a
     * regex, but it holds no regex metacharacters.
     */
    public static final String SORT_COLUMN_ORDER_PLACEHOLDER = "%sort_column_order%";
    /**
     * Alias of the product name column in the final select, used as the default sort key and as
     * the tie-breaker for the confidence sort.
     */
    public static final String SORT_COLUMN_PROD_NAME = "display_name";
    public static final String SORT_COLUMN_CONFIDENCE = "confidence";

    /**
     * Replaced by the INTERSECT of the filter selects, or by SQL_FILTERS_NO_FILTER when no filter
     * section applies.
     */
    private static final String FILTERS_SECTION_PLACEHOLDER = "%FILTER_SECTION%";
    /**
     * Replaced by exactly one of the four NEW_PRODUCTS_START_* headers below.
     */
    private static final String NEW_PRODUCTS_START_PLACEHOLDER = "%NEW_PRODUCTS_START_PLACEHOLDER%";
    /**
     * The headers differ only in whether the product_instances CTE exposes computer_id and
     * component_id; those columns are selected only when a filter section references p.computer_id
     * or p.component_id, so fewer columns let select distinct collapse more rows.
     */
    private static final String NEW_PRODUCTS_START_WITHOUT_FILTERS = "with product_instances(release_id, product_id) as( select distinct b.release_id, b.product_id ";
    private static final String NEW_PRODUCTS_START_COMPONENT_FILTER = "with product_instances(component_id, release_id, product_id) as( select distinct b.component_id, b.release_id, b.product_id ";
    private static final String NEW_PRODUCTS_START_COMPUTER_FILTER = "with product_instances(computer_id, release_id, product_id) as( select distinct p.computer_id, b.release_id, b.product_id ";
    /**
     * Used when at least one computer-based filter and one component-based filter are both active.
     */
    private static final String NEW_PRODUCTS_START_COMPUTER_AND_COMPONENT_FILTERS = "with product_instances(computer_id, component_id, release_id, product_id) as( select distinct p.computer_id, b.component_id, b.release_id, b.product_id ";

    // Query to retrieve software products data
    private static final String NEW_PRODUCTS = NEW_PRODUCTS_START_PLACEHOLDER + 
    " from adm.prod_inv p "
    + " inner join adm.branch b on p.branch_id = b.id "
    + " inner join adm.software_instance_membership sim on p.id = sim.prod_inv_id and sim.computer_group_id = ? "
    + " inner join sam.software_titles st on b.product_id = st.id and st.is_ibm = 1 "
    + " where  p.status confirmed_filter "
    + " and p.start_time <= ? "
    + " and p.end_time >= ? "
    + " and p.start_time < p.end_time),"
    + "filtered_products " + "(id) AS(" + FILTERS_SECTION_PLACEHOLDER + ")" 
    + " select distinct  products.id,  s.name as display_name,  v.name as vendor_name,  100 as confidence, " +
    " pm.metric_id" +
    " from filtered_products products" + 
    " inner join sam.software_titles_scd s on products.id = s.id and s.valid_to = "
        + DBUtility.printMaxTimestamp() +
    "inner join sam.publishers_scd v on v.id = s.publisher_id and v.valid_to = "
        + DBUtility.printMaxTimestamp() +
    "inner join sam.products_metrics pm on s.id = pm.product_id and pm.is_default = 1" +
    " order by " + SORT_COLUMN_ORDER_PLACEHOLDER;

    // Filter query sections
    private static final String SQL_FILTERS_NO_FILTER = " select distinct product_id "
    + " from product_instances ";
    /**
     * fillValue replaces the text name_host_filter with the escaped, upper-cased value, and the
     * surrounding % make it a substring match; escape '\\' in Java source becomes escape '\' in
     * SQL, so the \% and \_ that fillValue adds match literally. Example: host "web_01" becomes
     * like '%WEB\_01%'.
     */
    private static final String SQL_FILTER_AGENT = " select distinct p.product_id "
    + " from product_instances p "
    + " inner join ibm.computer_hw chw on p.computer_id = chw.computer_id "
    + " where   (upper(chw.hostname) like '%name_host_filter%' escape '\\' ) ";
    /**
     * Same substring pattern as the host filter, matched against the full operating system name of
     * the computer.
     */
    private static final String SQL_FILTER_OS_NAME = " select distinct p.product_id "
    + " from product_instances p"
    + " inner join ibm.computer_hw chw on p.computer_id = chw.computer_id "
    + " where   (upper(chw.os_full_name) like '%operating_system_filter%' escape '\\' ) ";
    /**
     * Union of three matches: product name, release "name release", and current component "name
     * release" (current meaning valid_to equals the max timestamp), with parts joined by concat()
     * and a space. All three placeholders are filled together, and an absent one becomes empty,
     * leaving like '%%', which matches any non-null value in that branch. The component branch
     * uses p.component_id, so this filter sets componentFilterPresent.
     */
    private static final String SQL_FILTER_PROD_REL_COMP = "   ( select p.product_id"
    + "    from product_instances p"
    + "    inner join sam.software_titles prod on p.product_id = prod.id"
    + "    where upper(prod.name) like '%name_product_filter%' escape '\\'"
    + "    union"
    + "    select p.product_id"
    + "    from product_instances p"
    + "    inner join sam.software_title_releases rel on p.release_id = rel.id"
    + "    where upper(rel.name " + concat() + " ' ' " + concat() + " rel.release) like '%" + "name_release_filter" + "%' escape '\\'"
    + "    union"
    + "    select p.product_id"
    + "    from product_instances p"
    + "    inner join sam.software_components_scd comp on p.component_id = comp.id and comp.valid_to = "
    + DBUtility.printMaxTimestamp()
    + "   where upper(comp.name " + concat() + " ' ' " + concat() + " comp.release) like '%" + "name_filter" + "%' escape '\\' ) ";
    /**
     * Needs neither computer_id nor component_id, so it does not change the chosen header.
     */
    private static final String SQL_FILTER_VENDOR = " select distinct p.product_id "
    + " from product_instances p"
    + " inner join sam.software_titles st on p.product_id = st.id "
    + " inner join sam.publishers v on v.id = st.publisher_id "
    + " where   (upper(v.name) like '%vendor_filter%' escape '\\' ) ";
    /**
     * Reaches the node tag through computer_hw.node_id, so it needs computer_id in the CTE.
     */
    private static final String SQL_FILTER_NODE = " select distinct p.product_id "
    + " from product_instances p "
    + " inner join ibm.computer_hw chw on p.computer_id = chw.computer_id "
    + " inner join ibm.node n on chw.node_id = n.id"
    + " where   (upper(n.tag) like '%name_server_filter%' escape '\\' ) ";
    /**
     * %COMPUTER_GROUP_PLACEHOLDER% is replaced with the group id as literal text, because this
     * section is spliced into the SQL rather than bound as a parameter.
     */
    private static final String SQL_FILTER_PART_NUMBER = " select distinct p.product_id "
    + " from product_instances p "
    + " inner join adm.part_numbers pn on pn.product_id = p.product_id "
    + " inner join adm.current_part_numbers cpn on pn.part_number = cpn.part_number and cpn.report_group_id = %COMPUTER_GROUP_PLACEHOLDER%"
    + " where   (upper(cpn.part_number) like '%part_number_filter%' escape '\\' ) ";
    /**
     * Reaches the processor name through computer_hw, node and the current core type relation, so
     * it needs computer_id.
     */
    private static final String SQL_FILTER_PROCESSOR = " select distinct p.product_id "
    + " from product_instances p "
    + " inner join ibm.computer_hw chw on p.computer_id = chw.computer_id "
    + " inner join ibm.node n on chw.node_id = n.id "
    + " inner join ibm.server_coretype_rel_current scrc on n.id = scrc.node_id "
    + " where   (upper(scrc.processor_name) like '%processor_filter%' escape '\\' ) ";
    /**
     * The text license_type_filter is replaced by whatever condition fillLicenseTypeValue
     * produces; it is matched against the default metric row of each product.
     */
    private static final String SQL_FILTER_LICENSE_TYPE = " select distinct p.product_id "
    + " from product_instances p "
    + " inner join sam.products_metrics pm on p.product_id = pm.product_id and pm.is_default = 1 "
    + " where license_type_filter";
    /**
     * Keeps products having at least one component whose component_info marks it as not free; it
     * needs component_id in the CTE.
     */
    private static final String SQL_FILTER_EXCLUDE_FREE_COMPONENTS = " select distinct p.product_id "
    + " from product_instances p "
    + " inner join adm.component_info ci on p.component_id = ci.component_id "
    + " where ci.is_free = 0 ";
    /**
     * Fills the template in a fixed order: header placeholder, filter section, confirmed_filter,
     * then sort order. A placeholder left unfilled would reach the database as literal text.
     */
    private String returnNewSQL(SoftwareInventoryDetailsFilters filters,
            String sql, Long computerGroupId) {

        //get filters
        AbstractFilter[] tmpFilters = filters.getFilters();
        // A null filter array is treated as no filters, which selects the header without extra
        // columns and the no-filter section.
        if (null == tmpFilters) {
            tmpFilters = new AbstractFilter[0];
        }

        //set filters value in a map
        Map<String, AbstractFilter> filtersMap = new HashMap<String, AbstractFilter>();

        //add all filters in a map
        for (AbstractFilter filter : tmpFilters){
            // Keyed by column name; when two filters share a column name, the later one overwrites
            // the earlier.
            filtersMap.put(filter.getColumnName(), filter);
        }

        // Stays empty when there are no filters, which leads to the no-filter section below.
        String appliedFilters = "";

        if (tmpFilters.length == 0){
            sql = sql.replace(NEW_PRODUCTS_START_PLACEHOLDER, NEW_PRODUCTS_START_WITHOUT_FILTERS);
        } else {
            StringBuilder builder = new StringBuilder();
            // The builder receives the header chosen from the active filters, and the return value
            // is the INTERSECT of their selects.
            appliedFilters = getFilterString(filtersMap, computerGroupId, builder);
            sql = sql.replace(NEW_PRODUCTS_START_PLACEHOLDER, builder.toString());
        }

        // appliedFilters can be empty even with filters present, for example when the only filter
        // is confirmed_filter, or exclude_free_filter is not "true"; every product in
        // product_instances is then returned.
        if (!appliedFilters.isEmpty()){
            sql = sql.replace(FILTERS_SECTION_PLACEHOLDER, appliedFilters);
        } else {
            sql = sql.replace(FILTERS_SECTION_PLACEHOLDER, SQL_FILTERS_NO_FILTER);
        }

        //if a confirmed filter is not provided, return both confirmed and partially confirmed products
        if (filtersMap.containsKey("confirmed_filter")){
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other value,
            // such as "yes", gives false and so status = 0.
            String value = filtersMap.get("confirmed_filter").getValue().toString();
            boolean confirmed = Boolean.parseBoolean(value);
            if (confirmed) {
                sql = sql.replaceAll("confirmed_filter", " = 1 ");
            } else {
                sql = sql.replaceAll("confirmed_filter", " = 0 ");
            }
        } else {
            // Without the filter, status <= 1 admits both status 0 and status 1 rows.
            sql = sql.replaceAll("confirmed_filter", " <= 1 ");
        }

        // Runs last so the order by placeholder is filled in the final text.
        sql = fillSortOrderColumnValue(filters, sql);
        
        return sql;
    }
    
    /**
     * Generates a filter string starting from the filters map. Additionally, it populates a query start which is related to the filters.
     * 
     * @param filtersMap The filter objects
     * @param computerGroupId report group ID
     * @param queryStart Used to build a query start
     * @return generated filter string which is can be added after the original query.
     */
    private static String getFilterString(Map<String, AbstractFilter> filtersMap,
            Long computerGroupId, StringBuilder queryStart) {
        String filterString = "";
        List<String> columnFilters = new ArrayList<String>();
        
        // These flags decide which of the four headers is appended to queryStart, so that every
        // filter section finds the CTE columns it joins on.
        boolean componentFilterPresent = false;
        boolean computerFilterPresent = false;

        if (filtersMap.containsKey("name_host_filter")) {
            String filterSQL = SQL_FILTER_AGENT;
            filterSQL = fillValue("name_host_filter", filtersMap, filterSQL);
            columnFilters.add(filterSQL);

            computerFilterPresent = true;
        }

        if (filtersMap.containsKey("operating_system_filter")) {
            String filterSQL = SQL_FILTER_OS_NAME;
            filterSQL = fillValue("operating_system_filter", filtersMap, filterSQL);
            columnFilters.add(filterSQL);

            computerFilterPresent = true;
        }

        // Any one of the three name keys adds the whole union once; the three fillValue calls fill
        // the present values and blank the absent ones.
        if (filtersMap.containsKey("name_filter")
                || filtersMap.containsKey("name_release_filter")
                || filtersMap.containsKey("name_product_filter")) {
            String filterSQL = SQL_FILTER_PROD_REL_COMP;
            filterSQL = fillValue("name_filter", filtersMap, filterSQL);
            filterSQL = fillValue("name_release_filter", filtersMap, filterSQL);
            filterSQL = fillValue("name_product_filter", filtersMap, filterSQL);
            columnFilters.add(filterSQL);

            componentFilterPresent = true;
        }

        if (filtersMap.containsKey("vendor_filter")) {
            String filterSQL = SQL_FILTER_VENDOR;
            filterSQL = fillValue("vendor_filter", filtersMap, filterSQL);
            columnFilters.add(filterSQL);
        }

        if (filtersMap.containsKey("name_server_filter")) {
            String filterSQL = SQL_FILTER_NODE;
            filterSQL = fillValue("name_server_filter", filtersMap, filterSQL);
            columnFilters.add(filterSQL);
            
            computerFilterPresent = true;
        }

        if (filtersMap.containsKey("part_number_filter")) {
            String filterSQL = SQL_FILTER_PART_NUMBER;
            // computerGroupId must be non-null here, since calling toString on null throws
            // NullPointerException.
            filterSQL = filterSQL.replaceFirst("%COMPUTER_GROUP_PLACEHOLDER%",
                            computerGroupId.toString());
            filterSQL = fillValue("part_number_filter", filtersMap, filterSQL);
            columnFilters.add(filterSQL);
        }

        if (filtersMap.containsKey("processor_filter")) {
            String filterSQL = SQL_FILTER_PROCESSOR;
            filterSQL = fillValue("processor_filter", filtersMap, filterSQL);
            columnFilters.add(filterSQL);

            computerFilterPresent = true;
        }

        if (filtersMap.containsKey("license_type_filter")) {
            String filterSQL = SQL_FILTER_LICENSE_TYPE;
            filterSQL = fillLicenseTypeValue(filtersMap, filterSQL);
            columnFilters.add(filterSQL);
        }
        
        // Only the exact lowercase string "true" adds this section; any other value adds nothing.
        if (filtersMap.containsKey("exclude_free_filter")){
        	String value = filtersMap.get("exclude_free_filter").getValue().toString();
        	if (value.equals("true")) {
	            String filterSQL = SQL_FILTER_EXCLUDE_FREE_COMPONENTS;
	            columnFilters.add(filterSQL);
	            componentFilterPresent = true;
	        }
		}
        
        // Example: a host filter plus a vendor filter set only computerFilterPresent, giving the
        // computer_id header.
        if (componentFilterPresent){
            if (computerFilterPresent) queryStart.append(NEW_PRODUCTS_START_COMPUTER_AND_COMPONENT_FILTERS);
            else queryStart.append(NEW_PRODUCTS_START_COMPONENT_FILTER);
        }
        else {
            if (computerFilterPresent) queryStart.append(NEW_PRODUCTS_START_COMPUTER_FILTER);
            else queryStart.append(NEW_PRODUCTS_START_WITHOUT_FILTERS);
        }
        
        // INTERSECT means a product is kept only when it passes every active filter.
        filterString = getIntersectOfFilters(columnFilters);
        
        return filterString;
    }
    
    /**
     * Generate intersect for multiple filters
     * 
     * @param columnFilters List of filters to be intersected
     * @return string which contains the intersect of multiple filters
     */
    private static String getIntersectOfFilters(List<String> columnFilters) {
        String filtersSQL = "";
        
        for (String filter: columnFilters){
            // Example: [A, B, C] gives "A INTERSECT B INTERSECT C"; an empty list gives "".
            filtersSQL += (filtersSQL.isEmpty() ? filter : " INTERSECT " + filter);
        }
        
        return filtersSQL;
    }
    
    /**
     * Populate a filter value into a sql string
     * @param placeholder The value used as a placeholder in sql statement
     * @param filtersMap A map of all filters applied
     * @param sql The sql which contains the placeholder which will be populated
     * @return sql string with the filter value inserted in the placeholder position.
     */
    protected static String fillValue(String placeholder, Map<String, AbstractFilter> filtersMap, String sql){
        // The placeholder is used as a regex by replaceAll; the placeholders in use contain only
        // letters and underscores, and every occurrence is replaced.
        if (filtersMap.containsKey(placeholder)){
            String value = filtersMap.get(placeholder).getValue().toString();
            
            //escape also below 3 parameter
            value = value.replace("\\","\\\\");
			value = value.replace("'","''");
            value = value.replace("%","\\%");
            value = value.replace("_","\\_");
            // Upper-cased with Locale.US to match the upper(...) column side; quoteReplacement
            // stops replaceAll from reading \ and $ in the value as group references.
            sql = sql.replaceAll(placeholder, Matcher.quoteReplacement(value.toUpperCase(Locale.US)));
         } else {
             // An absent value leaves like '%%' in the SQL.
             sql = sql.replaceAll(placeholder, "");
         }
        return sql;
    }
    
    /**
     * Populate the sort column field.
     * @param filters filters holding the order column and ordering
     * @param sql sql containing the sort column placeholder
     * @return sql with the sort order filled in
     */
    private static String fillSortOrderColumnValue(SoftwareInventoryDetailsFilters filters, String sql){
        // Example: ordering "desc" gives "confidence desc, display_name". The query selects the
        // constant 100 as confidence, so the rows end up ordered by display_name.
        if (filters.getOrderColumn() == SoftwareInventoryDetailsFilters.OrderColumn.CONFIDENCE){
            sql = sql.replaceFirst(SORT_COLUMN_ORDER_PLACEHOLDER, SORT_COLUMN_CONFIDENCE + " " + filters.getOrdering()
                    + ", " + SORT_COLUMN_PROD_NAME);
        } else {
            sql = sql.replaceFirst(SORT_COLUMN_ORDER_PLACEHOLDER, SORT_COLUMN_PROD_NAME + " " + filters.getOrdering());
        }
        return sql;
    }

    /**
     * This method will find products based on a filter object
     * 
     * @param startDate start of the reporting period
     * @param endDate end of the reporting period
     * @param filters filters, paging and ordering
     * @param computerGroupId report group ID
     * @return a list with products
     * @throws SlmException
     */
    public List<SoftwareInventoryProductLevelVO> findProducts(Date startDate,
            Date endDate, SoftwareInventoryDetailsFilters filters,
            Long computerGroupId) throws SlmException {
        final String functionName = "findProducts";
        List<SoftwareInventoryProductLevelVO> allProducts =
                new ArrayList<SoftwareInventoryProductLevelVO>();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = getConnection();
            int start = filters.getRowStart();
            int rowCount = filters.getRowCount();
            // Caps the rows returned at the last row the page needs; start 20 and rowCount 10 give
            // SET ROWCOUNT 30. countAll then cannot exceed that cap. The cap is skipped when the
            // sum is 0.
            if (!isDB2() && start + rowCount > 0) {
                // change the max nmb of rows by the end row
                stmt = con.prepareStatement("SET ROWCOUNT " + (start + rowCount));
                stmt.executeUpdate();
                // Closed before the variable is reused for the main query.
                DBUtility.close(stmt);
            }
            String sql = returnNewSQL(filters, NEW_PRODUCTS, computerGroupId);
            // Scroll-insensitive and read-only, though the rows are only read forward below.
            stmt = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
            int i = 1;
            // Binding order must match the ? marks in NEW_PRODUCTS: the group id in the membership
            // join, then the end of endDate's day for start_time <= ?, then the start of
            // startDate's day for end_time >= ?. Together these keep instances that overlap the
            // period.
            DBUtility.setLong(stmt, i++, computerGroupId);
            DBUtility.setGmtTimestamp(stmt, i++, DBUtility.parseTimestamp(
                            DBUtility.formatDay(endDate) + " 23:59:59.000"));
            DBUtility.setGmtTimestamp(stmt, i++, DBUtility.parseTimestamp(
                            DBUtility.formatDay(startDate) + " 00:00:00.000"));
            rs = stmt.executeQuery();
            int countAll = 0;
            int internalCount = 0;
            while (rs.next()) {
                // Keeps rows whose zero-based index is at least start, up to rowCount of them;
                // start 20 and rowCount 10 keep rows 20 to 29. countAll keeps counting past the
                // window to get the total.
                if (start <= countAll && internalCount < rowCount) {
                    allProducts.add(createVOFromResultSetNew(rs));
                    internalCount++;
                }
                countAll++;
            }
            // Every kept object carries the same total; when the list is empty, the total is not
            // returned.
            for (SoftwareInventoryProductLevelVO vo : allProducts) {
                vo.setNmbOfAllRows(countAll);
            }
        } catch (SQLException e) {
            LT.error(CLASS_NAME, functionName, e);
            // Logged, then rethrown as the application exception type.
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
            // The reset runs in finally so the row cap does not stay on the connection for later
            // statements; errors here are only logged, so they do not replace an exception already
            // thrown.
            if (!isDB2()) {
                try {
                    // set the max nmb of rows to unlimited
                    stmt = con.prepareStatement("SET ROWCOUNT 0");
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    LT.error(CLASS_NAME, functionName, e);
                } finally {
                    DBUtility.close(stmt);
                }
            }
        }
        
        return allProducts;
    }
    
    /**
     * Create a SoftwareInventoryProductLevelVO from a sql resultset
     * @param rs sql result set which contains database results
     * @return a SoftwareInventoryProductLevelVO object populated with database results.
     * @throws SQLException
     */
    protected SoftwareInventoryProductLevelVO createVOFromResultSetNew(ResultSet rs) throws SQLException{
        // Columns are read by position and must stay in the select order of NEW_PRODUCTS: id,
        // display_name, vendor_name, confidence, metric_id.
        SoftwareInventoryProductLevelVO siplVO =
            new SoftwareInventoryProductLevelVO();
        siplVO.setProductId(DBUtility.getLong(rs, 1));
        siplVO.setDisplayName(DBUtility.getString(rs, 2));
        siplVO.setVendor(DBUtility.getString(rs, 3));
        int confidence = DBUtility.getInteger(rs, 4);
        siplVO.setConfidence(confidence);
        // confirmed is true only at 100, and hasInstances whenever confidence is non-zero; with
        // the query's constant 100, both are always true.
        siplVO.setConfirmed(confidence == 100);
        short metricId = DBUtility.getShort(rs, 5);
        // The metric id is mapped through getMetricTypeIdForMSI and stored as its decimal string.
        metricId = getMetricTypeIdForMSI(metricId);
        siplVO.setLicenceType(metricId + "");
        siplVO.setHasInstances(confidence != 0);
        
        return siplVO;
    }

    /**
     * software product entity representing a row in the results table
     * 
     */
    public static class SoftwareInventoryProductLevelVO extends DAO.PersistentVO {
        private String displayName;
        private long productId;
        /**
         * Boxed, so each stays null until its setter is called; isConfirmed and isHasInstances
         * then return null.
         */
        private Boolean confirmed;
        private Boolean hasInstances;
        private Integer confidence;
        private String vendor;
        /**
         * Total rows the query matched before paging, set by findProducts on each object of the
         * page.
         */
        private int nmbOfAllRows;
        /**
         * Holds the mapped metric type id as a decimal string.
         */
        private String licenceType;

        @Override
        public String toString() {
            // With String.format, a null confidence prints "null" under %d, and a null confirmed
            // or hasInstances prints "false" under %b.
            return String.format("%s displayName=%s productId=%d isConfirmed=%b hasInstances=%b confidence=%d vendor=%s nmbOfAllRows=%d licenseType=%s",
                                 getClass().getSimpleName(), displayName, productId,
                                 confirmed, hasInstances, confidence, vendor, nmbOfAllRows, licenceType);
        }
        
        public void setLicenceType(String licenceType) {
			this.licenceType = licenceType;
		}

        public String getLicenseType() {
			return licenceType;
		}
        
        public void setConfirmed(Boolean confirmed) {
            this.confirmed = confirmed;
        }

        public Boolean isConfirmed() {
            return confirmed;
        }

        public void setProductId(long productId) {
            this.productId = productId;
        }

        public long getProductId() {
            return productId;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Takes a primitive that is autoboxed into the Boolean field, so after this call
         * isHasInstances never returns null.
         */
        public void setHasInstances(boolean hasInstances) {
            this.hasInstances = hasInstances;
        }

        public Boolean isHasInstances() {
            return hasInstances;
        }

        public void setConfidence(Integer confidence) {
            this.confidence = confidence;
        }

        public Integer getConfidence() {
            return confidence;
        }

        public String getVendor() {
            return vendor;
        }

        public void setVendor(String vendor) {
            this.vendor = vendor;
        }

        public void setNmbOfAllRows(int nmbOfAllRows) {
            this.nmbOfAllRows = nmbOfAllRows;
        }

        public int getNmbOfAllRows() {
            return nmbOfAllRows;
        }
    }

}
