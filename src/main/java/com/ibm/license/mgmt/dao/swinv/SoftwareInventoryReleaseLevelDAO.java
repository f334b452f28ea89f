/*
 * Builds and runs one paged SQL query that lists the software releases of a single product found
 * on a computer group during a date range, with an instance count per release. findReleases asks
 * returnNewSQL for the finished query text and for the number of product ID parameters its filter
 * section adds. It then binds parameters in the order they appear in the text: the two period
 * timestamps, one product ID per filter parameter, then the product and computer group IDs.
 * getFilterString turns each recognised column filter into a subquery of matching inventory row
 * IDs, and getIntersectOfFilters chains them with INTERSECT. Each result row becomes a
 * SoftwareInventoryReleaseLevelVO.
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
 * Data Access Object to get release level data for the software inventory.
 */
public class SoftwareInventoryReleaseLevelDAO extends SoftwareInventoryAbstractDAO {
  public static final String COPYRIGHT = Copyright.COPYRIGHT;
  /**
   * Class name passed to the logger when the query fails.
   */
  private static final String CLASS_NAME = SoftwareInventoryReleaseLevelDAO.class.getName();

  /**
   * Tokens in the SQL templates, filled by returnNewSQL. The filter section sits right after the
   * prod_inv table in the main query, so any product ID parameters it holds come before the branch
   * join's own parameter in the text.
   */
  private static final String FILTERS_SECTION_PLACEHOLDER = "%FILTER_SECTION%";
  /**
   * Replaced by the per-row instance counter: the literal 1 normally, or a CASE on p.status when a
   * confirmed filter is set. The releases step keeps the maximum per installation and the final
   * select sums those maxima. For example, one installation with three prod_inv rows in the period
   * forms one group and adds 1.
   */
  private static final String ROW_COUNTER_PLACEHOLDER = "%ROW_COUNTER_PLACEHOLDER%";
  /**
   * Token inside SQL_FILTERS_ALL that receives the INTERSECT of all filter subqueries.
   */
  private static final String FILTER_PLACEHOLDER = "%FILTER%";
  /**
   * Filled with replaceFirst, whose pattern is a regex; the percent signs and underscores in it
   * have no regex meaning, so it matches literally.
   */
  private static final String SORT_RELEASE_COLUMN_ORDER_PLACEHOLDER = "%sort_release_order%";

  //
  // new sql for finding releases
  //
  // @formatter:off
  private static final String SQL_NEW_RELEASES = new StringBuilder()
      .append(
        "with aggregation_period(start_date, end_date) as( ")
      .append(
        "select ").append(cast("?", timestamp())).append(" as start_date, ").append(cast("?",
        timestamp())).append(" as end_date ").append(fromSysDummy()).append("), ")
      // insert filters of prod_inv here
      .append("filtered_releases(release_id, name, conf_level_mean, computer_id, component_id, row_counter, path_id) as( ")
      .append(
        "select   b.release_id as release_id,   s.name ").append(concat()).append(
        " ' ' ").append(concat()).append(
        " s.release as name,   100 as conf_level_mean,   p.computer_id as computer_id,   b.component_id as component_id, ")
      .append(ROW_COUNTER_PLACEHOLDER).append(" as row_counter,   p.path_id ")
      // with confirmed added here:
      .append(
        " from adm.prod_inv p ").append(FILTERS_SECTION_PLACEHOLDER)
      .append(
        " inner join adm.branch b on p.branch_id = b.id and b.product_id = ? ")
      .append(" inner join adm.software_instance_membership sim on p.id = sim.prod_inv_id and sim.computer_group_id = ? ")
      .append(
        " inner join sam.software_title_releases s on b.release_id = s.id ")
      .append(
        " inner join aggregation_period on (p.end_time >= aggregation_period.start_date ")
      .append(
        "and p.start_time <= aggregation_period.end_date) ")
      .append(
        " where p.end_time > p.start_time ), ")
      .append("releases(release_id, name, confidence, row_counter) as( ")
      .append(
        "select   release_id,   name,   conf_level_mean,  max(row_counter) ")
      .append(
        " from filtered_releases ")
      .append(
        " group by computer_id, path_id, release_id, component_id, name, conf_level_mean ), ")
      .append(
        "rn(rn) as ( select count(distinct release_id) ")
      .append(
        " from releases ) select  release_id,")
      .append("  name,")
      .append("  confidence,")
      .append("  sum(row_counter) as num_of_instances,")
      .append("  rn from releases join rn on 1=1 ")
      .append("group by release_id, name, confidence, rn ")
      .append("order by ").append(SORT_RELEASE_COLUMN_ORDER_PLACEHOLDER).toString();
  // @formatter:on

  private static final String SQL_FILTERS_ALL = 
      " inner join ( %FILTER% ) as d(prod_inv_id) on p.id = d.prod_inv_id ";

  //@formatter:off
  // 1)  name_host_filter
  private static final String SQL_FILTER_AGENT = " select distinct p.id  from adm.prod_inv p " +
      " inner join adm.branch b on p.branch_id = b.id and b.product_id = ? " +
      " inner join aggregation_period on (p.end_time >= aggregation_period.start_date " +
      "      and p.start_time <= aggregation_period.end_date) " +
      " inner join ibm.computer_hw chw on p.computer_id = chw.computer_id " + 
      " where p.end_time > p.start_time and upper(chw.hostname) like '%name_host_filter%' escape '\\' ";

//  2)  operating_system_filter
  private static final String SQL_FILTER_OS_NAME = " select distinct p.id " + 
      " from adm.prod_inv p" + 
      " inner join adm.branch b on p.branch_id = b.id and b.product_id = ? " + 
      " inner join aggregation_period on (p.end_time >= aggregation_period.start_date " + 
      "      and p.start_time <= aggregation_period.end_date) " + 
      " inner join ibm.computer_hw chw on p.computer_id = chw.computer_id " +
      " where p.end_time > p.start_time and upper(chw.os_full_name) like '%operating_system_filter%' escape '\\' ";

//3)  name_filter
//4)  name_release_filter
//5)  name_product_filter
  private static final String SQL_FILTER_PROD_REL_COMP = 
      " (select p.id " + 
      " from adm.prod_inv p" + 
      " inner join adm.branch b on p.branch_id = b.id and b.product_id = ? " + 
      " inner join sam.software_components_scd comp on b.component_id = comp.id and comp.valid_to = " +
      DBUtility.printMaxTimestamp() +
      " and upper(comp.name " + concat() + " ' ' " + concat() + " comp.release) like '%"
      + "name_filter" + "%' escape '\\' "
      + " inner join aggregation_period on (p.end_time >= aggregation_period.start_date " + 
      "      and p.start_time <= aggregation_period.end_date and p.end_time > p.start_time) " + 
      " union " + 
      " select p.id " + 
      " from adm.prod_inv p" + 
      " inner join adm.branch b on p.branch_id = b.id and b.product_id = ? " + 
      " inner join sam.software_title_releases rel on b.release_id = rel.id " + 
      " and upper(rel.name " + concat() + " ' ' " 
      + concat() + " rel.release) like '%"
      + "name_release_filter" + "%' escape '\\' "
      + " inner join aggregation_period on (p.end_time >= aggregation_period.start_date "
      + "      and p.start_time <= aggregation_period.end_date and p.end_time > p.start_time) " +
      " union "
      + " select p.id "
      + " from adm.prod_inv p"
      + " inner join adm.branch b on p.branch_id = b.id and b.product_id = ? "
      + " inner join sam.software_titles prod on b.product_id = prod.id "
      + " and upper(prod.name) like '%" + "name_product_filter" + "%' escape '\\' "
      + " inner join aggregation_period on (p.end_time >= aggregation_period.start_date " +
      "      and p.start_time <= aggregation_period.end_date and p.end_time > p.start_time)) ";

//6)  vendor_filter
  private static final String SQL_FILTER_VENDOR = " select distinct p.id"
      + " from adm.prod_inv p"
      + " inner join adm.branch b on p.branch_id = b.id and b.product_id = ? "
      + " inner join sam.software_titles st on b.product_id = st.id "
      + " inner join sam.publishers v on v.id = st.publisher_id "
      + " inner join aggregation_period on (p.end_time >= aggregation_period.start_date " +
      "      and p.start_time <= aggregation_period.end_date) " + " where p.end_time > p.start_time and "
      + "   upper(v.name) like '%"  + "vendor_filter" + "%' escape '\\' ";

//7)  name_server_filter
  private static final String SQL_FILTER_NODE = " select distinct p.id"
      + " from adm.prod_inv p"
      + " inner join adm.branch b on p.branch_id = b.id and b.product_id = ? "
      + " inner join ibm.computer_hw chw on p.computer_id = chw.computer_id "
      + " inner join ibm.node n on chw.node_id = n.id"
      + " inner join aggregation_period on (p.end_time >= aggregation_period.start_date " +
      "      and p.start_time <= aggregation_period.end_date) "
      + " where p.end_time > p.start_time and upper(n.tag) like '%" + "name_server_filter"
      + "%' escape '\\' ";

//8)  processor_filter
  private static final String SQL_FILTER_PROCESSOR = " select distinct p.id " + 
      " from adm.prod_inv p " + 
      " inner join adm.branch b on p.branch_id = b.id and b.product_id = ? " + 
      " inner join ibm.computer_hw chw on p.computer_id = chw.computer_id " + 
      " inner join ibm.node n on chw.node_id = n.id " + 
      " inner join ibm.server_coretype_rel_current scrc on n.id = scrc.node_id " + 
      " inner join aggregation_period on (p.end_time >= aggregation_period.start_date " + 
      "      and p.start_time <= aggregation_period.end_date) " + 
      " where p.end_time > p.start_time and (upper(scrc.processor_name) like '%" +
        "processor_filter" + 
        "%' escape '\\' ) ";

//confirmed_filter
  private static final String SQL_FILTER_CONFIRMED = 
      " select distinct p.id " + 
      " from adm.prod_inv p " + 
      " inner join adm.branch b on p.branch_id = b.id and b.product_id = ? " + 
      " inner join aggregation_period on (p.end_time >= aggregation_period.start_date " + 
      "      and p.start_time <= aggregation_period.end_date) " + 
      " where p.end_time > p.start_time and " + 
      "(     p.status confirmed_filter ) ";
  
//  license_type_filter
  private static final String SQL_FILTER_LICENSE_TYPE = 
      " select distinct p.id " + 
      " from adm.prod_inv p" + 
      " inner join adm.branch b on p.branch_id = b.id and b.product_id = ? " + 
      " inner join aggregation_period on (p.end_time >= aggregation_period.start_date " + 
      "      and p.start_time <= aggregation_period.end_date) " + 
      " where license_type_filter";
  
  // Exclude free filter
  private static final String SQL_FILTER_EXCLUDE_FREE_COMPONENTS =
      " select distinct p.id " + 
      " from adm.prod_inv p " + 
      " inner join adm.branch b on p.branch_id = b.id and b.product_id = ? " + 
      " inner join aggregation_period on (p.end_time >= aggregation_period.start_date " + 
      "      and p.start_time <= aggregation_period.end_date) " + 
      " inner join adm.component_info ci on b.component_id = ci.component_id " + 
      " where p.end_time > p.start_time and ci.is_free = 0 ";

  //@formatter:on

  //
  //used for replacing confirmed filter section
  //
  private static final String WITHOUT_CONFIRMED_FILTER_SECTION = "1";

  /**
   * Row counter used with a confirmed filter. returnNewSQL swaps its confirmed_filter token for '
   * = 1 ' or ' = 0 ', so only instances with that status count 1 toward num_of_instances.
   */
  private static final String WITH_CONFIRMED_FILTER_SECTION = 
      "case   when p.status confirmed_filter then 1   else 0 end ";


//==============================================================================

  /**
   * Find releases.
   * @param startDate start date
   * @param endDate end date
   * @param productId product ID
   * @param filters filters
   * @param computerGroupId computer group ID
   * @return list of software inventory vo
   * @throws SlmException exception
   */
  public List<SoftwareInventoryReleaseLevelVO> findReleases(Date startDate, Date endDate,
      Long productId, SoftwareInventoryDetailsFilters filters, Long computerGroupId)
      throws SlmException {
    // Stays empty when the page offset lies past the last row.
    List<SoftwareInventoryReleaseLevelVO> allProducts = new ArrayList<>();

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      con = getConnection();

      // The returned map holds exactly one entry and is used as a pair: the finished SQL as key,
      // and as value the count of product ID parameters inside its filter section.
      Map<String, Integer> sqlWithParams = returnNewSQL(filters, computerGroupId);
      String sql = sqlWithParams.keySet().iterator().next();
      int numOfParams = sqlWithParams.get(sql);
      // A scroll-insensitive cursor is needed because the page start is reached with absolute()
      // below rather than by reading rows one by one.
      stmt = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

      // Parameter indexes are 1-based and must follow the order of the ? marks in the text: period
      // start and end, then the filter section, then the branch product ID, then the computer
      // group ID.
      int counter = 1;
      // The period covers whole days, both ends set as GMT: the start date from midnight through
      // the end date at 23:59:59. Equal start and end dates cover that single day.
      DBUtility.setGmtTimestamp(stmt, counter++, DBUtility.parseTimestamp(
          DBUtility.formatDay(startDate) + " 00:00:00.000"));
      DBUtility.setGmtTimestamp(stmt, counter++, DBUtility.parseTimestamp(
          DBUtility.formatDay(endDate) + " 23:59:59.000"));

      // setting filter params
      if (null != filters.getFilters() && 0 != filters.getFilters().length) {
        // Each filter subquery compares the branch to the product ID once (three times for the
        // name filters), so the same product ID is bound numOfParams times. With no filters the
        // count is zero and nothing is bound here.
        for (int i = 0; i < numOfParams; i++) {
            DBUtility.setLong(stmt, counter++, productId);
          }
      }

      // Parameters for the main query's branch and membership joins, which follow the filter
      // section in the text.
      DBUtility.setLong(stmt, counter++, productId);
      DBUtility.setLong(stmt, counter++, computerGroupId);

      // rowStart acts as a zero-based offset: absolute(start) puts the cursor on row start,
      // absolute(0) puts it before the first row, and the first next() moves to row start + 1.
      int start = filters.getRowStart();
      int rowCount = filters.getRowCount();

      rs = stmt.executeQuery();
      // If start lies beyond the last row, the cursor ends after the last row, next() returns
      // false and the list stays empty.
      rs.absolute(start);

      int count = 0;
      // Reads at most rowCount rows; for example, start 20 and rowCount 10 give rows 21 to 30. The
      // count check runs after next(), so once the page is full the cursor advances one row that
      // is not added.
      while (rs.next() && count++ < rowCount) {
        allProducts.add(createVOFromResultSetNew(rs));
      }
    } catch (SQLException e) {
      LT.error(CLASS_NAME, "findReleases", e);
      // The failure is logged and rethrown as an SlmException built from the SQLException.
      throw SqlUtility.sqlToSlmException(e);
    } finally {
      DBUtility.close(rs);
      DBUtility.close(stmt);
    }
    return allProducts;

  }



  // =========================internal classes & methods=======================


  /**
   * Returns new SQL.
   * @param filters are a set of filters
   * @param computerGroupId computer group ID
   * @return SQL statement
   */
  private Map<String, Integer> returnNewSQL(SoftwareInventoryDetailsFilters filters,
      Long computerGroupId) {

    // Placeholder order matters here. The confirmed_filter replacement below runs while the filter
    // section is still a placeholder, so it only touches the row counter. The filter SQL arrives
    // already filled by getFilterString.
    String sql = SQL_NEW_RELEASES;

    // A null filter array is treated as empty, which gives the unfiltered query.
    AbstractFilter[] tmpFilters = filters.getFilters();
    if (null == tmpFilters) {
      tmpFilters = new AbstractFilter[0];
    }

    // Keys are column names, so a later filter with the same column name replaces an earlier one.
    Map<String, AbstractFilter> filtersMap = new HashMap<>();
    for (AbstractFilter filter : tmpFilters) {
      filtersMap.put(filter.getColumnName(), filter);
    }

    // Stays empty when no filters are given, or when getFilterString recognises none of them.
    Map<String, Integer> appliedFilters = new HashMap<>();
    int paramCounter = 0;

    if (tmpFilters.length != 0) {
      appliedFilters = getFilterString(filtersMap);
    }

    if (filtersMap.containsKey("confirmed_filter")) {
      sql = sql.replace(ROW_COUNTER_PLACEHOLDER, WITH_CONFIRMED_FILTER_SECTION);

      String value = filtersMap.get("confirmed_filter").getValue().
        toString();
      // Boolean.parseBoolean gives true only for "true" in any letter case; any other value
      // selects the unconfirmed branch.
      boolean confirmed = Boolean.parseBoolean(value);

      if (confirmed) {
        // Here this only changes the CASE inserted just above, giving for example 'case when
        // p.status = 1 then 1 else 0 end'.
        sql = sql.replaceAll("confirmed_filter", " = 1 ");
      } else {
        sql = sql.replaceAll("confirmed_filter", " = 0 ");
      }
    
    } else {
      // Without a confirmed filter, every inventory row counts 1.
      sql = sql.replace(ROW_COUNTER_PLACEHOLDER, WITHOUT_CONFIRMED_FILTER_SECTION);
    }

    if (!appliedFilters.isEmpty()) {
      // Reads the single entry of getFilterString's result: the INTERSECT SQL and its parameter
      // count.
      String value = appliedFilters.keySet().iterator().next();
      // The intersection is inner-joined to prod_inv by ID, so only inventory rows that pass every
      // filter reach filtered_releases.
      sql = sql.replace(FILTERS_SECTION_PLACEHOLDER, SQL_FILTERS_ALL.replace(
          FILTER_PLACEHOLDER, value));
      paramCounter = appliedFilters.get(value);
    } else {
      // With no filter section, the template keeps only prod_inv, and paramCounter stays 0, so
      // findReleases binds no filter parameters.
      sql = sql.replace(FILTERS_SECTION_PLACEHOLDER, "");
    }

    // Confidence is the literal 100 in this query, so sorting by it leaves every row tied and
    // releases.name decides the order. Other order columns sort by name only. getOrdering() is
    // appended to the SQL as is.
    if (filters.getOrderColumn() == SoftwareInventoryDetailsFilters.OrderColumn.CONFIDENCE) {
      sql = sql.replaceFirst(SORT_RELEASE_COLUMN_ORDER_PLACEHOLDER, "releases.confidence "
          + filters.getOrdering() + ", releases.name");
    } else {
      sql = sql.replaceFirst(SORT_RELEASE_COLUMN_ORDER_PLACEHOLDER, "releases.name "
          + filters.getOrdering());
    }

    // Packs the SQL and its parameter count as a one-entry map for findReleases to unpack.
    Map<String, Integer> sqlWithParams = new HashMap<>();
    sqlWithParams.put(sql, paramCounter);
    return sqlWithParams;
  }

  /**
   * Builds the intersection of all applied column filters.
   * @param filtersMap filters by column name
   * @return filter SQL mapped to the number of its product ID parameters, or an empty map
   */
  private static Map<String, Integer> getFilterString(Map<String, AbstractFilter> filtersMap) {
    // Each recognised column adds one subquery of inventory row IDs for the product within the
    // period, plus its number of product ID parameters.
    String filterString = "";
    int paramCounter = 0;
    List<String> columnFilters = new ArrayList<>();

    // Each subquery joins aggregation_period, which is in scope only because the result is spliced
    // into filtered_releases after that CTE is defined.
    if (filtersMap.containsKey("name_host_filter")) {
      String filterSQL = SQL_FILTER_AGENT;
      filterSQL = fillValue("name_host_filter", filtersMap, filterSQL);
      columnFilters.add(filterSQL);
      paramCounter++;
    }
    if (filtersMap.containsKey("operating_system_filter")) {
      String filterSQL = SQL_FILTER_OS_NAME;
      filterSQL = fillValue("operating_system_filter", filtersMap, filterSQL);
      columnFilters.add(filterSQL);
      paramCounter++;
    }
    // The three name filters share one subquery: a UNION of a component, a release and a product
    // name match. A name left unset is filled with an empty string, so that arm's LIKE becomes
    // '%%' and matches any non-null name.
    if (filtersMap.containsKey("name_filter")
        || filtersMap.containsKey("name_release_filter")
        || filtersMap.containsKey("name_product_filter")) {
      String filterSQL = SQL_FILTER_PROD_REL_COMP;
      filterSQL = fillValue("name_filter", filtersMap, filterSQL);
      filterSQL = fillValue("name_release_filter", filtersMap, filterSQL);
      filterSQL = fillValue("name_product_filter", filtersMap, filterSQL);
      columnFilters.add(filterSQL);
      // The union holds three branch joins, hence three product ID parameters.
      paramCounter += 3; //thrice
    }
    if (filtersMap.containsKey("vendor_filter")) {
      String filterSQL = SQL_FILTER_VENDOR;
      filterSQL = fillValue("vendor_filter", filtersMap, filterSQL);
      columnFilters.add(filterSQL);
      paramCounter++;
    }
    if (filtersMap.containsKey("name_server_filter")) {
      String filterSQL = SQL_FILTER_NODE;
      filterSQL = fillValue("name_server_filter", filtersMap, filterSQL);
      columnFilters.add(filterSQL);
      paramCounter++;
    }
//    8)  ProcessorFilter
    if (filtersMap.containsKey("processor_filter")) {
      String filterSQL = SQL_FILTER_PROCESSOR;
      filterSQL = fillValue("processor_filter", filtersMap, filterSQL);
      columnFilters.add(filterSQL);
      paramCounter++;
    }
//  ConfirmedFilter
    if (filtersMap.containsKey("confirmed_filter")) {
      String filterSQL = SQL_FILTER_CONFIRMED;

      String value = filtersMap.get("confirmed_filter").getValue().
          toString();

      boolean confirmed = Boolean.parseBoolean(value);

      // Example for true: 'p.status confirmed_filter' becomes 'p.status  = 100 ', and the second
      // regex rewrites it to 'p.status = 1', so only rows with status 1 pass. For false the text
      // ends as 'p.status = 0'.
      if (confirmed) {
        filterSQL = filterSQL.replaceAll("confirmed_filter", " = 100 ");
        filterSQL = filterSQL.replaceAll("p.status\\s+= 100", "p.status = 1");
      } else {
        filterSQL = filterSQL.replaceAll("confirmed_filter", " < 100 ");
        filterSQL = filterSQL.replaceAll("p.status\\s+< 100", "p.status = 0");
      }
      columnFilters.add(filterSQL);
      paramCounter++;
    }
    //10) LicenseTypeFilter
    if (filtersMap.containsKey("license_type_filter")) {
      String filterSQL = SQL_FILTER_LICENSE_TYPE;
      // fillLicenseTypeValue supplies the whole WHERE condition; the subquery holds one product ID
      // parameter.
      filterSQL = fillLicenseTypeValue(filtersMap, filterSQL);
      columnFilters.add(filterSQL);
      paramCounter++;
    }
//    9)  ExcludeFreeFilter
    if (filtersMap.containsKey("exclude_free_filter")) {

      String value = filtersMap.get("exclude_free_filter").getValue().
          toString();

      // Only the exact string "true" adds the free-component exclusion; any other value adds
      // neither a subquery nor a parameter.
      if (value.equals("true")) {
        String filterSQL = SQL_FILTER_EXCLUDE_FREE_COMPONENTS;
        columnFilters.add(filterSQL);
        paramCounter++;
      }
    }
    
    // result

    filterString = getIntersectOfFilters(columnFilters);

    // Every added subquery raised paramCounter, so a zero count means no subquery. The map is then
    // returned empty and the caller leaves the filter section out.
    Map<String, Integer> filtersWithParams = new HashMap<>();
    if (paramCounter > 0) {
      filtersWithParams.put(filterString, paramCounter);
    }

    return filtersWithParams;
  }

  /**
   * Chains the subqueries with INTERSECT, so an ID survives only if every filter returns it. For
   * example, [A, B, C] gives 'A INTERSECT B INTERSECT C', and an empty list gives an empty string.
   */
  private static String getIntersectOfFilters(List<String> columnFilters) {
    String filtersSQL = "";

    for (String filter : columnFilters) {
      filtersSQL += (filtersSQL.isEmpty() ? filter : " INTERSECT " + filter);
    }

    return filtersSQL;
  }


  /**
   * Replaces the placeholder in the SQL with the escaped, upper-cased filter value,
   * or with an empty string when no such filter is set.
   *
   * @param placeholder filter column name used as placeholder
   * @param filtersMap filters by column name
   * @param sql SQL containing the placeholder
   * @return String
   */
  protected static String fillValue(String placeholder, Map<String, AbstractFilter> filtersMap,
      String sql) {
    // An absent filter turns its placeholder into an empty string, so the surrounding LIKE '%...%'
    // becomes '%%'.
    if (filtersMap.containsKey(placeholder)) {

      String value = filtersMap.get(placeholder).getValue().toString();

      // Escape the characters that have special meanings inside LIKE statement
      value = value.replace("\\", "\\\\");
      // The backslash is escaped first, so the backslashes added for % and _ stay single. Quotes
      // are doubled to stay inside the SQL string literal. The backslash pairs with the templates'
      // escape clause; for example, 50%_it's becomes 50\%\_IT''S after upper-casing.
      value = value.replace("'", "''");
      value = value.replace("%", "\\%");
      value = value.replace("_", "\\_");

      // Upper-cased with Locale.US to match the upper() applied to the column. quoteReplacement
      // stops replaceAll from reading backslashes or $ in the value as group references. The
      // placeholder is used as a regex but holds only letters and underscores.
      sql = sql.replaceAll(placeholder, Matcher.quoteReplacement(value.toUpperCase(java.util.Locale.US)));
    } else {
      sql = sql.replaceAll(placeholder, "");
    }
    return sql;
  }

  /**
   * Create a SoftwareInventoryReleaseLevelVO from a ResultSet for new sql.
   * @param rs result set
   * @return software inventory release level vo
   * @throws SQLException SQLException
   */
  protected SoftwareInventoryReleaseLevelVO createVOFromResultSetNew(ResultSet rs)
      throws SQLException {

    // Maps columns by position: release ID, name, confidence, the summed instance count, and the
    // distinct-release total.
    SoftwareInventoryReleaseLevelVO siplVO = new SoftwareInventoryReleaseLevelVO();

    siplVO.setReleaseId(DBUtility.getLong(rs, 1));

    siplVO.setDisplayName(DBUtility.getString(rs, 2));

    int confidence = DBUtility.getOptInteger(rs, 3);
    siplVO.setConfidence(confidence);
    // Confirmed means a confidence of 100. In this query the column is the literal 100, so
    // confirmed and hasInstances both come out true.
    siplVO.setConfirmed(confidence == 100);

    siplVO.setNumberOfAllInstances(DBUtility.getOptInteger(rs, 4));

    // The rn column is the count of distinct release IDs over the whole filtered result, repeated
    // on every row and independent of the page.
    siplVO.setNmbOfAllRows(DBUtility.getOptInteger(rs, 5));

    // hasInstances is true for any non-zero confidence.
    siplVO.setHasInstances(confidence != 0);
    return siplVO;
  }

  //============================================================================
  /**
   * Class SoftwareInventoryReleaseLevelVO.
   */
  public static class SoftwareInventoryReleaseLevelVO extends DAO.PersistentVO {

    /**
     * Fields of one release row. The Boolean and Integer fields stay null until their setters run;
     * the int and long fields default to 0.
     */
    private String displayName;
    private long   releaseId;
    private Boolean confirmed;
    private Integer confidence;
    private Boolean hasInstances;
    /**
     * Sum of per-installation counters, read from num_of_instances.
     */
    private int    numberOfAllInstances;
    /**
     * Distinct-release total from the rn column, the same value on every row of a result.
     */
    private int    nmbOfAllRows;

     /**
      * @see java.lang.Object#toString()
      * @return String
      */
     @Override
     public String toString() {
         // Leaves out numberOfAllInstances and nmbOfAllRows. %b prints false for a null confirmed
         // or hasInstances, and %d prints null for a null confidence.
         return String.format("%s displayName=%s releaseId=%d isConfirmed=%b confidence=%d " 
             + "hasInstances=%b ", getClass().getSimpleName(),
           displayName, releaseId, confirmed, confidence, hasInstances);
     }

     /**
     * Sets displayName field
     * @param displayName the displayName to set
     */
    public void setDisplayName(String displayName) {
      this.displayName = displayName;
    }

    /**
     * Gets displayName field
     * @return the displayName
     */
    public String getDisplayName() {
      return displayName;
    }

    /**
     * Sets releaseId field
     * @param releaseId the releaseId to set
     */
    public void setReleaseId(long releaseId) {
      this.releaseId = releaseId;
    }

    /**
     * Gets releaseId field
     * @return the releaseId
     */
    public long getReleaseId() {
      return releaseId;
    }

    
    /**
     * Sets confirmed field
     * @param confirmed the confirmed to set
     */
    public void setConfirmed(Boolean confirmed) {
      this.confirmed = confirmed;
    }

    /**
     * Gets confirmed field
     * @return the confirmed
     */
    public Boolean isConfirmed() {
      return confirmed;
    }
    
    /**
     * Sets confidence field
     * @param confidence the confidence to set
     */
    public void setConfidence(Integer confidence) {
      this.confidence = confidence;
    }

    /**
     * Gets confidence field
     * @return the confidence
     */
    public Integer getConfidence() {
      return confidence;
    }
    


    /**
     * Gets hasInstances field
     * @return the hasInstances
     */
    public Boolean isHasInstances() {
      return hasInstances;
    }

    /** 
     * Sets hasInstances field
     * @param hasInstances the hasInstances to set
     */
    public void setHasInstances(Boolean hasInstances) {
      this.hasInstances = hasInstances;
    }

    /**
     * Gets numberOfAllInstances field 
     * @return int
     */
    public int getNumberOfAllInstances() {
      return numberOfAllInstances;
    }

    /** 
     * Sets numberOfAllInstances field
     * @param numberOfAllInstances the numberOfAllInstances to set
     */
    public void setNumberOfAllInstances(int numberOfAllInstances) {
      this.numberOfAllInstances = numberOfAllInstances;
    }


    /**
     * Sets nmbOfAllRows field
     * @param nmbOfAllRows the nmbOfAllRows to set
     */
    public void setNmbOfAllRows(int nmbOfAllRows) {
      this.nmbOfAllRows = nmbOfAllRows;
  }


    /**
     * Gets nmbOfAllRows field
     * @return the nmbOfAllRows
     */
    public int getNmbOfAllRows() {
      return nmbOfAllRows;
    }
}
  //============================================================================
}
