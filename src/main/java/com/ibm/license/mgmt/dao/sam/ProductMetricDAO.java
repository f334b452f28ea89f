/*
 * Keeps sam.products_metrics (the product-to-metric mapping) and adm.part_numbers in step with
 * discovered charge-unit data, and offers single-row lookups and inserts on the mapping. The main
 * path is updateTable. It fills a session temporary table with every product/metric pair that
 * should exist and picks default metrics. It syncs part numbers into adm.part_numbers and copies
 * the joined lists back into the temp table. It then reports pairs to delete or recalculate, and
 * deletes and merges the real table from the temp table. All of these steps share one connection
 * from getConnection and the one temp table, so their order is fixed. Each statement is built once
 * as a static string, with DB2 and SQL Server variants chosen through isDB2() and
 * semicolonForMSSQL().
 */
package com.ibm.license.mgmt.dao.sam;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DAO for sam.products_metrics.
 */
public class ProductMetricDAO extends DAO {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    private static final String CLASS_NAME =
        ProductMetricDAO.class.getName();
    
    /**
     * Padded with spaces so it can sit directly between keywords; SQL_POPULATE_TMP_TABLE_PART5
     * relies on this in "from" + TABLE_NAME + "pm".
     */
    public static final String TABLE_NAME = " sam.products_metrics ";
    
    /**
     * Per-session work table shared by every step of updateTable; sessionTablePrefix() puts it in
     * the session scope the create and drop calls address.
     */
    private static final String TEMP_TABLE_NAME = sessionTablePrefix() + "temp_products_metrics";
    
    /**
     * Width of the temp table's part_numbers column, and the length limit applied when part
     * numbers are joined into one string by the DB2 and SQL Server list queries.
     */
    public static final int PART_NUMBER_COLUMN_SIZE = 2048;
    
    private static final String TABLE_COLUMNS =
        " product_id, " +
        " metric_id, " +
        " is_default ";
    
    /**
     * Writes only the three key columns; part_numbers and is_custom are left to the table's column
     * defaults.
     */
    private static final String SQL_INSERT = "insert into " + TABLE_NAME + 
            " ( " +
            TABLE_COLUMNS +
            " ) values (?,?,?)";
        
    /**
     * The column order here (product_id, metric_id, is_default, part_numbers, is_custom) is the
     * order in which find reads by index.
     */
    private static final String SQL_FIND = " select " +
        TABLE_COLUMNS +
        ", part_numbers, is_custom " +
        " from " + TABLE_NAME +
        " where product_id = ? and metric_id = ?";

    /**
     * is_default_from_source keeps the source charge unit's own default flag for
     * SQL_UPDATE_DEFAULT_PART2_FROM_SOURCE. Rows are declared to be deleted on commit, so the
     * population, default and merge steps only see the data while no commit falls between them.
     * "with replace" lets the declaration repeat on a connection that already has the table.
     */
    private static final String SQL_CREATE_TMP_TABLE = 
        createSessionTable(
            TEMP_TABLE_NAME, 
            " ( " +
            "   product_id       bigint\t    not null," +
            "   metric_id        bigint   \tnot null," +
            "   is_default       smallint     not null default 0," +
            "   is_default_from_source    smallint     not null default 0," +
            "   part_numbers     varchar(" + PART_NUMBER_COLUMN_SIZE + ")" + collate() +
            " ) ",
            " on commit delete rows " + " not logged on rollback delete rows " + 
            " with replace ");
    
    /**
     * First population step: each current title (valid_to equal to the maximum timestamp) that
     * passes the software_titles_scd flag filter and has a PROCESSOR_VALUE_UNIT charge unit gets
     * one INTERNAL_PVU row, already marked default. Later default steps therefore leave these
     * products alone.
     */
    public static final String SQL_POPULATE_TMP_TABLE_PART1_PVU = 
        " insert into " + TEMP_TABLE_NAME +
        " (product_id, metric_id, is_default) " +
        " select distinct tp.id, " +
            MetricType.INTERNAL_PVU.getId() + ", 1 " + 
        " from sam.software_titles_persistent tp " + 
        " join sam.software_titles_scd ts on ts.id = tp.id and ts.is_ibm = 1 and ts.valid_to = " + 
            DBUtility.printMaxTimestamp() + 
        " join sam.discoverables_persistent d on d.guid = tp.guid " + 
        " join sam.product_charge_units pcu on pcu.discoverable_id = d.id " +
        " join sam.charge_unit_definitions c on c.id = pcu.charge_unit_definition_id and c.name = " + 
            "'PROCESSOR_VALUE_UNIT'";
    
    /**
     * Adds non-default INTERNAL_RVU_MAPC rows for current titles with a RESOURCE_VALUE_UNIT charge
     * unit whose parameters match the MAPC pattern; unlike part 1 there is no title flag filter.
     * SQL_UPDATE_DEFAULT_PART1_RVU may promote these rows later.
     */
    public static final String SQL_POPULATE_TMP_TABLE_PART2_RVU_MAPC = 
        " insert into " + TEMP_TABLE_NAME +
        " (product_id, metric_id, is_default) " +
        " select distinct tp.id, " +
            MetricType.INTERNAL_RVU_MAPC.getId() + ", 0 " + 
        " from sam.software_titles_persistent tp " + 
        " join sam.software_titles_scd ts on ts.id = tp.id and ts.valid_to = " + 
            DBUtility.printMaxTimestamp() + 
        " join sam.discoverables_persistent d on d.guid = tp.guid " + 
        " join sam.product_charge_units pcu on pcu.discoverable_id = d.id and pcu.parameters like " +
            "'%type=MAPC;table=VUE139%'" + 
        " join sam.charge_unit_definitions c on c.id = pcu.charge_unit_definition_id and c.name = " + 
            "'RESOURCE_VALUE_UNIT'";
    
    /**
     * Adds a row for every other charge unit that sam.metrics maps by source_type 1 and source_id.
     * The charge unit's is_default goes into is_default_from_source while is_default stays 0. The
     * condition excludes exactly the MAPC resource-value units handled by part 2, and a null
     * parameters value counts as not matching.
     */
    public static final String SQL_POPULATE_TMP_TABLE_PART3_OTHER_EXISTING_METRICS = 
        " insert into " + TEMP_TABLE_NAME +
        " (product_id, metric_id, is_default, is_default_from_source) " +
        " select distinct tp.id, m.id, 0, pcu.is_default " +
        " from sam.software_titles_persistent tp " + 
        " join sam.software_titles_scd ts on ts.id = tp.id and ts.valid_to = " + 
            DBUtility.printMaxTimestamp() + 
        " join sam.discoverables_persistent d on d.guid = tp.guid " + 
        " join sam.product_charge_units pcu on pcu.discoverable_id = d.id " +
        " join sam.charge_unit_definitions c on c.id = pcu.charge_unit_definition_id and " + 
            " \t(c.name != " + "'RESOURCE_VALUE_UNIT'" +
            " or pcu.parameters is null or pcu.parameters not like " + 
                "'%type=MAPC;table=VUE139%'" + 
            " ) " + 
        " join " + 
        " sam.metrics " + " m on m.source_type = " + 1 + " and m.source_id = c.id ";
    
    /**
     * For products that parts 1 to 3 did not insert, takes their metrics from the bundles view and
     * marks them default, rewriting PVU_SUB_CAP to INTERNAL_PVU. Such a row becomes the same pair
     * part 1 would create. It must run after parts 1 to 3 because its not-in filter reads what
     * they inserted.
     */
    public static final String SQL_POPULATE_TMP_TABLE_PART4_PRODUCT_BUNDLES = 
        " insert into " + TEMP_TABLE_NAME +
        " (product_id, metric_id, is_default) " +
        " select b.product_id, case when b.metric_id = " + MetricType.PVU_SUB_CAP.getId() + 
            " then " + MetricType.INTERNAL_PVU.getId() + " else b.metric_id end as metric_id, 1 " +
        " \tfrom ibm.bundles_v b " +
        " \tjoin sam.software_titles st on st.id = b.product_id " +
        " \twhere st.id not in ( select product_id" +
        " from " + TEMP_TABLE_NAME + ")";
    
    /**
     * Final population step: each software title still absent from the temp table gets a
     * non-default INTERNAL_OTHER row. A title that already has a custom row in
     * sam.products_metrics is skipped and ends up with no temp rows at all.
     */
    public static final String SQL_POPULATE_TMP_TABLE_PART5_REMAINING_PRODUCTS_TO_OTHER_LICENSE = 
        " insert into " + TEMP_TABLE_NAME +
        " (product_id, metric_id, is_default) " +
        " select distinct tp.id, " +
            MetricType.INTERNAL_OTHER.getId() + ", 0 " +
        " from sam.software_titles tp " + 
        " where tp.id not in ( select product_id from " + TEMP_TABLE_NAME + ")" + 
        " and not exists (select 1 from" + TABLE_NAME + "pm where tp.id = pm.product_id and pm.is_custom = 1)";
    
    /**
     * Default step 1: a product with no default yet gets its INTERNAL_RVU_MAPC row made default.
     * Products defaulted by part 1 or by bundles keep their existing choice, so RVU only becomes
     * the default where no such default exists.
     */
    public static final String SQL_UPDATE_DEFAULT_PART1_RVU = 
        " update " + TEMP_TABLE_NAME +
        " set is_default = 1 " +
        " where metric_id = " + MetricType.INTERNAL_RVU_MAPC.getId() + " and" +
        " \tproduct_id not in (select product_id from " + TEMP_TABLE_NAME + " where is_default = 1)";
    
    /**
     * Default step 2: for products still without a default, the row with the lowest metric id
     * among those the source flagged as default becomes default. Example: from-source rows for
     * metrics 12 and 9 make 9 the default.
     */
    public static final String SQL_UPDATE_DEFAULT_PART2_FROM_SOURCE = 
        " merge into " + TEMP_TABLE_NAME + " pm " +
        " using ( " +
        " \tselect pm.product_id, min(pm.metric_id) as metric_id " +
        " \tfrom " + TEMP_TABLE_NAME + " pm " +
        " \twhere pm.product_id not in (select product_id from " + TEMP_TABLE_NAME + " where is_default = 1) " +
        " \t\tand pm.is_default_from_source = 1 " +
        " \tgroup by pm.product_id " +
        " ) as tmp " +
        " on " + 
        " \tpm.product_id = tmp.product_id and " +
        " \tpm.metric_id = tmp.metric_id " +
        " when matched then " +
        " update set is_default = 1 " + semicolonForMSSQL();
    
    /**
     * Default step 3, for every product still without a default. The ranking counts temp rows per
     * metric over the whole table ("partition by 1" is one partition). It numbers metrics by
     * ascending count, breaking ties by higher metric id first. Each product keeps its metric with
     * the lowest rank, and because row_number ranks are unique, the join on rank yields one metric
     * id. Example: metric 5 in 10 rows and metric 7 in 3 rows give 7 rank 1, so a product holding
     * both gets 7. A single-row product, such as one from part 5, gets its only metric.
     */
    public static final String SQL_UPDATE_DEFAULT_PART3_OTHERS = 
        " merge into " + TEMP_TABLE_NAME + " pm " +
        " using ( " +
        " \tselect bp.product_id, rt.metric_id " +
        " \tfrom ( " +
        " \t\tselect pm.product_id, min(rt.rank) as rank " +
        " \t\tfrom " + TEMP_TABLE_NAME + " pm " +
        " \t\tjoin (select metric_id, row_number() over (partition by 1 order by count(*), metric_id desc) as rank from " + 
                    TEMP_TABLE_NAME + " group by metric_id) rt on rt.metric_id = pm.metric_id " +
        " \t\twhere pm.product_id not in (select product_id from " + TEMP_TABLE_NAME + " where is_default = 1) " +
        " \t\tgroup by pm.product_id " +
        " \t) bp " +
        " \tjoin ( " +
        " \t\tselect metric_id, row_number() over (partition by 1 order by count(*), metric_id desc) as rank from " + 
        TEMP_TABLE_NAME + " group by metric_id " +
        " \t) rt on rt.rank = bp.rank " +
        " ) as tmp " +
        " on " + 
        " \tpm.product_id = tmp.product_id and " +
        " \tpm.metric_id = tmp.metric_id " +
        " when matched then " +
        " update set is_default = 1 " + semicolonForMSSQL();
    
    /**
     * Syncs PVU part numbers into adm.part_numbers: source part names of PROCESSOR_VALUE_UNIT
     * charge units, limited to products with an INTERNAL_PVU temp row. A source row marked deleted
     * removes its matching adm row, and a live source row missing from adm is inserted. Matched
     * live rows and unmatched deleted rows are untouched. The trailing semicolonForMSSQL() ends
     * the MERGE, which SQL Server requires.
     */
    private static final String SQL_UPDATE_ADM_PART_NUMBERS_TABLE_FOR_PVU =
        " merge into adm.part_numbers pn " +
        " using ( " +
        "         select " +
        "                 t.id as product_id, " +
        "                 pm.metric_id, " +
        "                 p.name as part_number, " +
        "                 p.deleted " +
        "          from sam.part_numbers_persistent p " +
        "          join sam.product_charge_units pcu on pcu.id = p.product_charge_unit_id " +
        "          join sam.charge_unit_definitions cud on cud.id = pcu.charge_unit_definition_id " +
        "          join sam.discoverables_persistent d on pcu.discoverable_id = d.id " +
        "          join sam.software_titles_persistent t on t.guid = d.guid " +
        "          join " + TEMP_TABLE_NAME + " pm on pm.metric_id = " + MetricType.INTERNAL_PVU.getId() +
        "               and pm.product_id = t.id " + 
        "          where cud.name = " + "'PROCESSOR_VALUE_UNIT'" +
        " ) as tmp " +
        " on " +
        "          pn.product_id = tmp.product_id " +
        "          and pn.metric_id = tmp.metric_id " +
        "          and pn.part_number = tmp.part_number " +
        " when matched and tmp.deleted = 1 then " +
        " delete " +
        " when not matched and tmp.deleted = 0 then " +
        " insert (product_id, metric_id, part_number) " +
        "        values (tmp.product_id, tmp.metric_id, tmp.part_number)" + semicolonForMSSQL();

    /**
     * Same sync, limited to RESOURCE_VALUE_UNIT charge units with the MAPC parameter pattern and
     * to INTERNAL_RVU_MAPC temp rows.
     */
    private static final String SQL_UPDATE_ADM_PART_NUMBERS_TABLE_FOR_RVU_MAPC =
        " merge into adm.part_numbers pn " +
        " using ( " +
        "         select " +
        "                 t.id as product_id, " +
        "                 pm.metric_id, " +
        "                 p.name as part_number, " +
        "                 p.deleted " +
        "          from sam.part_numbers_persistent p " +
        "          join sam.product_charge_units pcu on pcu.id = p.product_charge_unit_id " +
        "          join sam.charge_unit_definitions cud on cud.id = pcu.charge_unit_definition_id " +
        "          join sam.discoverables_persistent d on pcu.discoverable_id = d.id " +
        "          join sam.software_titles_persistent t on t.guid = d.guid " +
        "          join " + TEMP_TABLE_NAME + " pm on pm.metric_id = " + MetricType.INTERNAL_RVU_MAPC.getId() +
        "               and pm.product_id = t.id  " + 
        "  \t\t  where cud.name = " + "'RESOURCE_VALUE_UNIT'" +
        "  \t\t  and pcu.parameters like " + "'%type=MAPC;table=VUE139%'" +
        " ) as tmp " +
        " on " +
        "          pn.product_id = tmp.product_id " +
        "          and pn.metric_id = tmp.metric_id " +
        "          and pn.part_number = tmp.part_number " +
        " when matched and tmp.deleted = 1 then " +
        " delete " +
        " when not matched and tmp.deleted = 0 then " +
        " insert (product_id, metric_id, part_number) " +
        "        values (tmp.product_id, tmp.metric_id, tmp.part_number)" + semicolonForMSSQL();

    /**
     * Same sync for the remaining charge units, whose metric comes from sam.metrics by source. The
     * filter is the complement of the two previous merges, so each source part number is handled
     * by at most one of the three.
     */
    private static final String SQL_UPDATE_ADM_PART_NUMBERS_TABLE_FOR_OTHERS =
        " merge into adm.part_numbers pn " +
        " using ( " +
        "         select " +
        "                 t.id as product_id, " +
        "                 pm.metric_id, " +
        "                 p.name as part_number, " +
        "                 p.deleted " +
        "          from sam.part_numbers_persistent p " +
        "          join sam.product_charge_units pcu on pcu.id = p.product_charge_unit_id " +
        "          join sam.charge_unit_definitions cud on cud.id = pcu.charge_unit_definition_id " +
        "          join sam.discoverables_persistent d on pcu.discoverable_id = d.id " +
        "          join sam.software_titles_persistent t on t.guid = d.guid " + 
        "\t      join sam.metrics m on m.source_type = 1 and m.source_id = cud.id " + 
        "          join " + TEMP_TABLE_NAME + " pm on pm.metric_id = m.id and pm.product_id = t.id " +
        "          where cud.name != " + "'PROCESSOR_VALUE_UNIT'" + 
        "              and (cud.name != " + "'RESOURCE_VALUE_UNIT'" +
        "              or pcu.parameters is null or pcu.parameters not like " + 
        			   "'%type=MAPC;table=VUE139%'" +
        " )" + 
        " ) as tmp " +
        " on " +
        "          pn.product_id = tmp.product_id " +
        "          and pn.metric_id = tmp.metric_id " +
        "          and pn.part_number = tmp.part_number " +
        " when matched and tmp.deleted = 1 then " +
        " delete " +
        " when not matched and tmp.deleted = 0 then " +
        " insert (product_id, metric_id, part_number) " +
        "        values (tmp.product_id, tmp.metric_id, tmp.part_number)" + semicolonForMSSQL();
    
    /**
     * Copies part numbers from a product's INTERNAL_PVU row to its PVU_WARM_STANDBY row, and from
     * its VIRTUAL_PROCESSOR_CORE row to its VPC_WARM_STANDBY row, when sam.products_metrics holds
     * both metrics for that product. It reads sam.products_metrics rather than the temp table, so
     * inside updateTable it sees the state before that run's final merge. It only inserts; nothing
     * is deleted here.
     */
    private static final String SQL_UPDATE_ADM_PART_NUMBERS_TABLE_FOR_WARM_STANDBY =
        " merge into adm.part_numbers pn " +
        " using ( " +
        " \t\tselect " +
        " \t\t\tpm1.product_id, pm2.metric_id, pn.part_number, pm1.is_custom " +
        " \t\tfrom sam.products_metrics pm1 " +
        " \t\tjoin sam.products_metrics pm2 on " +
        " \t\t\tpm1.product_id = pm2.product_id and " +
        " \t\t\t((pm1.metric_id = " + MetricType.INTERNAL_PVU.getId() + " and pm2.metric_id = " + MetricType.PVU_WARM_STANDBY.getId() + ") " +
        " \t\t\t\tor " +
        " \t\t\t(pm1.metric_id = " + MetricType.VIRTUAL_PROCESSOR_CORE.getId() + 
        " \t\t\tand pm2.metric_id = " + MetricType.VPC_WARM_STANDBY.getId() + ")) " +
        " \t\tjoin adm.part_numbers pn on pn.product_id = pm1.product_id and pn.metric_id = pm1.metric_id " +
        " ) as tmp " +
        " on " +
        "          pn.product_id = tmp.product_id " +
        "          and pn.metric_id = tmp.metric_id " +
        "          and pn.part_number = tmp.part_number " +
        " when not matched then " +
        " insert (product_id, metric_id, part_number) " +
        "        values (tmp.product_id, tmp.metric_id, tmp.part_number)" + semicolonForMSSQL();
    
    /**
     * Deletes non-custom adm part numbers that have no source row any more. The metric expected
     * for each source part is derived as in the three sync merges: PROCESSOR_VALUE_UNIT gives
     * INTERNAL_PVU, RESOURCE_VALUE_UNIT with the MAPC pattern gives INTERNAL_RVU_MAPC, and
     * otherwise the sam.metrics id from the left join applies. The source's deleted flag is not
     * consulted here.
     */
    private static final String SQL_DELETE_NOT_LONGER_EXISTED_PART_NUMBERS =
        " delete from adm.part_numbers " +
        " where not exists ( " +
        "    select    \t*    from sam.part_numbers_persistent p " +
        "    join sam.product_charge_units pcu on pcu.id = p.product_charge_unit_id " +
        "    join sam.charge_unit_definitions cud on cud.id = pcu.charge_unit_definition_id " +
        "    join sam.discoverables_persistent d on pcu.discoverable_id = d.id " +
        "    join sam.software_titles_persistent t on t.guid = d.guid " +
        "    left join sam.metrics m on m.source_type = 1 and m.source_id = cud.id " + 
        "    where " + 
        "    \tadm.part_numbers.product_id = t.id and " +
        "    \tadm.part_numbers.metric_id = (case when cud.name = " + 
        		"'PROCESSOR_VALUE_UNIT'" + 
        		" then " + MetricType.INTERNAL_PVU.getId() + " " +
                "\t\t\t\t\t\t\twhen (cud.name = " + 
                "'RESOURCE_VALUE_UNIT'" + 
        				" and pcu.parameters like " + "'%type=MAPC;table=VUE139%'" +
        				") then " +
        				MetricType.INTERNAL_RVU_MAPC.getId() + " " +
        				"\t\t\t\t\t\t\telse m.id end) and " +
        "    \tadm.part_numbers.part_number = p.name " + 
        " ) and adm.part_numbers.is_custom = 0";
    
    /**
     * SQL Server list per product and metric. The correlated "for xml path('')" subquery joins all
     * part numbers as ";A;B", stuff removes the first character, and the cast limits the result to
     * PART_NUMBER_COLUMN_SIZE. Example: parts A and B give "A;B".
     */
    private static final String SQL_MSSQL_GET_PART_NUMBERS_A_LIST = 
        " select " +
        "\tpnp1.product_id, " +
        "\tpnp1.metric_id,  " +
        "    cast(stuff( " +
        "\t\t\t(select ';' + pnp2.part_number " + 
        "\t\t\tfrom ( " +
        "\t\t\t\t\tselect pnp_inner.product_id, pnp_inner.metric_id, pnp_inner.part_number " + 
        " \t\t\t\tfrom adm.part_numbers pnp_inner " +
        "\t\t\t\t) pnp2 " + 
        "  \t\t \twhere pnp1.product_id = pnp2.product_id and pnp1.metric_id = pnp2.metric_id   " + 
        "  \t\t \t\tfor xml path('')),  " +
        "  \t1, 1, '') as varchar(" + PART_NUMBER_COLUMN_SIZE + ")) as part_numbers " + 
        " from adm.part_numbers pnp1 " +
        " group by pnp1.product_id, pnp1.metric_id";
    
    /**
     * DB2 list per product and metric. xmlagg concatenates ";"-prefixed part numbers, substr from
     * position 2 drops the leading separator and keeps at most PART_NUMBER_COLUMN_SIZE characters,
     * and trim strips surrounding blanks. Example: A and B give ";A;B", then "A;B".
     */
    private static final String SQL_DB2_GET_PART_NUMBERS_A_LIST = 
            " select " + 
            "\tpn.product_id, " + 
            "\tpn.metric_id, " +
            "\ttrim(substr ( " + 
            "\t\txmlserialize( " + 
            "\t\t\txmlagg( " + 
            "\t\t\t\txmltext( " + 
            "\t\t\t\t\tconcat( ';', pn.part_number ) " + 
            "\t\t\t\t) " + 
            "\t\t\t) " + 
            "\t\tas varchar(10000) ), 2, " + 
            	ProductMetricDAO.PART_NUMBER_COLUMN_SIZE + " " + 
            "\t)) as part_numbers " +
            " from adm.part_numbers pn " + 
            " group by pn.product_id, pn.metric_id ";
    
    /**
     * Copies each pair's joined part-number string into its temp row so the final merge can
     * compare and store it; the database variant is chosen once, when the class loads.
     */
    private static final String SQL_UPDATE_PART_NUMBERS =
        " merge into " + TEMP_TABLE_NAME + " pm " +                
        " using ( " +
        (isDB2() ? SQL_DB2_GET_PART_NUMBERS_A_LIST : SQL_MSSQL_GET_PART_NUMBERS_A_LIST) +
        "               ) as tmp " +
        " on " + 
        "          pm.product_id = tmp.product_id " +
        "          and pm.metric_id = tmp.metric_id " +
        " when matched then " +
        " update set pm.part_numbers = tmp.part_numbers " + semicolonForMSSQL();
    
    /**
     * Single-pair SQL Server list used as a scalar subquery; its two placeholders come first in
     * SQL_UPDATE_PART_NUMBERS_ON_TABLE.
     */
    private static final String SQL_MSSQL_GET_PART_NUMBERS_PM_A_LIST = 
        " select " +
        "    cast(stuff( " +
        "\t\t\t(select ';' + pnp2.part_number " + 
        "\t\t\tfrom ( " +
        "\t\t\t\t\tselect pnp_inner.product_id, pnp_inner.metric_id, pnp_inner.part_number " + 
        " \t\t\t\tfrom adm.part_numbers pnp_inner " +
        "\t\t\t\t) pnp2 " + 
        "  \t\t \twhere pnp1.product_id = pnp2.product_id and pnp1.metric_id = pnp2.metric_id   " + 
        "  \t\t \t\tfor xml path('')),  " +
        "  \t1, 1, '') as varchar(" + PART_NUMBER_COLUMN_SIZE + ")) as part_numbers " + 
        " from adm.part_numbers pnp1 " +
        " where pnp1.product_id = ? and pnp1.metric_id = ? group by pnp1.product_id, pnp1.metric_id";
    
    /**
     * Single-pair DB2 list; with no group by, the aggregate yields one row for the given pair.
     */
    private static final String SQL_DB2_GET_PART_NUMBERS_PM_A_LIST = 
            " select " + 
            "\ttrim(substr ( " + 
            "\t\txmlserialize( " + 
            "\t\t\txmlagg( " + 
            "\t\t\t\txmltext( " + 
            "\t\t\t\t\tconcat( ';', pn.part_number ) " + 
            "\t\t\t\t) " + 
            "\t\t\t) " + 
            "\t\tas varchar(10000) ), 2, " + 
            	ProductMetricDAO.PART_NUMBER_COLUMN_SIZE + " " + 
            "\t)) as part_numbers " +
            " from adm.part_numbers pn " + 
            " where pn.product_id = ? and pn.metric_id = ?";
    
    /**
     * Has four placeholders: the subquery's product and metric come first, then the outer where
     * clause's pair. This is why updatePartNumbersOnly binds the same pair twice.
     */
    private static final String SQL_UPDATE_PART_NUMBERS_ON_TABLE = 
        " update sam.products_metrics " + 
        " set part_numbers = " +
          " (" +          
             (isDB2() ? SQL_DB2_GET_PART_NUMBERS_PM_A_LIST : SQL_MSSQL_GET_PART_NUMBERS_PM_A_LIST) +
          ") " +
        "where product_id = ? and metric_id = ?" + semicolonForMSSQL();
    
    /**
     * The first half flags, as to_recalc, temp pairs not yet in sam.products_metrics, limited to
     * INTERNAL_PVU and INTERNAL_RVU_MAPC. The second half flags, as to_delete, pairs in
     * sam.products_metrics that are missing from the temp table. It must run before the delete and
     * merge statements, which insert those new pairs and remove the non-custom missing ones.
     */
    private static final String SQL_FIND_DIFFERENCES =
        " select " +
        "    tpd.product_id, " +
        "    tpd.metric_id, " +
        "    0 as to_delete, " +
        "    1 as to_recalc " +
        " from " + TEMP_TABLE_NAME + " tpd " +
        "  left outer join " + TABLE_NAME + " pd on tpd.product_id = pd.product_id and tpd.metric_id = pd.metric_id " +
        " where " + 
        "   pd.product_id is null " +
        "   and tpd.metric_id in ( " + MetricType.INTERNAL_PVU.getId() + "," + MetricType.INTERNAL_RVU_MAPC.getId() + " ) " +
        " union " + 
        " select " +
        "    pd.product_id, " +
        "    pd.metric_id, " +
        "    1 as to_delete, " +
        "    0 as to_recalc " +
        " from " + TEMP_TABLE_NAME + " tpd " + 
        "  right outer join " + TABLE_NAME + " pd on tpd.product_id = pd.product_id and tpd.metric_id = pd.metric_id " +
        " where " + 
        "   tpd.product_id is null ";
    
    /**
     * count(*) always returns exactly one row, so checkExistence decides by the count value.
     */
    private static final String SQL_CHECK_PRODUCT_METRIC_EXISTENCE =
        " select count(*) " +
        " from sam.products_metrics " +
        " where product_id = ? and metric_id = ? ";
    
    /**
     * Runs only the warm-standby part-number copy, against the current contents of
     * sam.products_metrics, outside the updateTable sequence.
     */
    public void updatePartNumbersForWarmStandBy() throws SlmException {
        this.update(SQL_UPDATE_ADM_PART_NUMBERS_TABLE_FOR_WARM_STANDBY);
    }
    
    /**
     * Value object for one sam.products_metrics row, filled by find and written by doInsert.
     */
    public static class ProductMetricVO extends PersistentVO {

        private long productId;

        /**
         * Backs both getMetricId/setMetricId and getMetric/setMetric, so the two pairs of
         * accessors are interchangeable.
         */
        private short metric;

        private boolean isDefault;

        private String partNumbers;
        
        private boolean isCustom;
        
        /**
         * None of the queries in this class read or write this value.
         */
        private long releaseId;
        
        public @Override String toString() {
			return "ProductMetricVO [productId=" + productId + ", metric=" + metric + ", isDefault=" + isDefault
					+ ", partNumbers=" + partNumbers + ", isCustom=" + isCustom + ", releaseId=" + releaseId + "]";
		}

		public long getReleaseId() {
    		return releaseId;
    	}

    	public void setReleaseId(long releaseId) {
    		this.releaseId = releaseId;
    	}

        public long getProductId() {
            return productId;
        }

        public void setProductId(long productId) {
            this.productId = productId;
        }

        public short getMetricId() {
            return metric;
        }

        public void setMetricId(short metric) {
            this.metric = metric;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public void setDefault(boolean isDefault) {
            this.isDefault = isDefault;
        }

		public short getMetric() {
			return metric;
		}

		public void setMetric(short metric) {
			this.metric = metric;
		}

		public String getPartNumbers() {
			return partNumbers;
		}

		public void setPartNumbers(String partNumbers) {
			this.partNumbers = partNumbers;
		}

		public boolean isCustom() {
			return isCustom;
		}

		public void setCustom(boolean isCustom) {
			this.isCustom = isCustom;
		}
        
    }
    
    /**
     * Rebuilds the mapping and part numbers in a fixed sequence of statements on one connection.
     * Returns two collections: index 0 holds pairs to delete and index 1 pairs to recalculate.
     * Each pair is a two-element [productId, metricId] list, and HashSet removes duplicates
     * through List equality. Any SQLException stops the sequence and is rethrown as SlmException.
     */
    public List<Collection<List<Long>>> updateTable() throws SlmException {
        Connection con = null;
        List<Collection<List<Long>>> result = new ArrayList<Collection<List<Long>>>(2);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            // On DB2 the "with replace" clause in the declaration replaces an existing table; on
            // other databases the table is dropped first.
            if (!isDB2()) {
                DBUtility.dropTable(TEMP_TABLE_NAME, con, true);
            }
            DBUtility.executeStatement(con, SQL_CREATE_TMP_TABLE);
            // Order matters: parts 4 and 5 only add products that earlier parts did not insert.
            DBUtility.executeStatement(con, SQL_POPULATE_TMP_TABLE_PART1_PVU);
            DBUtility.executeStatement(con, SQL_POPULATE_TMP_TABLE_PART2_RVU_MAPC);
            DBUtility.executeStatement(con, SQL_POPULATE_TMP_TABLE_PART3_OTHER_EXISTING_METRICS);
            DBUtility.executeStatement(con, SQL_POPULATE_TMP_TABLE_PART4_PRODUCT_BUNDLES);
            DBUtility.executeStatement(con, SQL_POPULATE_TMP_TABLE_PART5_REMAINING_PRODUCTS_TO_OTHER_LICENSE);
            
            // Default steps run from most to least specific, and each one only touches products
            // that still lack a default, so an earlier choice is never overridden.
            DBUtility.executeStatement(con, SQL_UPDATE_DEFAULT_PART1_RVU);
            DBUtility.executeStatement(con, SQL_UPDATE_DEFAULT_PART2_FROM_SOURCE);
            DBUtility.executeStatement(con, SQL_UPDATE_DEFAULT_PART3_OTHERS);
            
            // Part-number sync must follow population and default selection, because each merge
            // joins the temp table to choose its products and metrics.
            DBUtility.executeStatement(con, SQL_UPDATE_ADM_PART_NUMBERS_TABLE_FOR_PVU);
            DBUtility.executeStatement(con, SQL_UPDATE_ADM_PART_NUMBERS_TABLE_FOR_RVU_MAPC);
            DBUtility.executeStatement(con, SQL_UPDATE_ADM_PART_NUMBERS_TABLE_FOR_OTHERS);
            // Runs after the three sync merges, so only non-custom adm rows whose source has
            // vanished are removed.
            DBUtility.executeStatement(con, SQL_DELETE_NOT_LONGER_EXISTED_PART_NUMBERS);

            // Remove the same part number from ADM
            DBUtility.executeStatement(con, SQL_REMOVE_DUPLICATED_PART_NUMBERS);
            // Remove the same part number from ADM - in general case
            DBUtility.executeStatement(con, SQL_ULTIMATE_REMOVE_DUPLICATED_PART_NUMBERS);

            // Runs after both duplicate removals, so in this run they do not see the warm-standby
            // copies, which share their part number with the source row.
            DBUtility.executeStatement(con, SQL_UPDATE_ADM_PART_NUMBERS_TABLE_FOR_WARM_STANDBY);
            // Runs after every adm.part_numbers change, so the temp rows carry the final lists
            // that the merge at the end compares.
            DBUtility.executeStatement(con, SQL_UPDATE_PART_NUMBERS);
            
            // Must come before the delete and merge below, which change the very differences this
            // query reports.
            stmt = con.prepareStatement(SQL_FIND_DIFFERENCES);
            rs = stmt.executeQuery();
            
            Collection<List<Long>> toDeleteCollection = new HashSet<List<Long>>();
            Collection<List<Long>> toRecalcCollection = new HashSet<List<Long>>();
            
            while (rs.next()) {
                List<Long> l = new LinkedList<Long>();
                l.add(DBUtility.getLong(rs, 1));
                l.add(DBUtility.getLong(rs, 2));
                // The query sets exactly one of the two flags per row, so each pair lands in one
                // collection.
                if (DBUtility.getBoolean(rs, 3)) {
                    toDeleteCollection.add(l);
                }
                if (DBUtility.getBoolean(rs, 4)) {
                    toRecalcCollection.add(l);
                }
            }

            result.add(toDeleteCollection);
            result.add(toRecalcCollection);
            
            // Released before the remaining statements run on the same connection.
            DBUtility.close(stmt);
            DBUtility.close(rs);

            // Removes non-custom rows with no temp counterpart; custom rows stay. The merge then
            // inserts new pairs and updates changed ones, resetting is_custom to 0 on any custom
            // row whose pair is in the temp table.
            DBUtility.executeStatement(con, SQL_DELETE_NO_LONGER_VALID_PRODUCT_METRICS_RECORDS);
            DBUtility.executeStatement(con, SQL_MERGE_NEW_PRODUCT_METRICS_RECORDS);
            // Only reached on success; after a failure the temp table is left for the next call's
            // drop or replace.
            SessionTmpTable.dropSessionTableByName(con, TEMP_TABLE_NAME);
        }  catch (SQLException e) {
            throw (SqlUtility.sqlToSlmException(e));
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);            
        }
        
        return result;
    }

    /**
     * Recomputes the part_numbers string of one sam.products_metrics row from adm.part_numbers,
     * without touching other rows or the temp table.
     */
    public void updatePartNumbersOnly(long productId, short metricId) throws SlmException {        
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = getConnection();
            stmt = con.prepareStatement(SQL_UPDATE_PART_NUMBERS_ON_TABLE);
            stmt.setLong(1, productId);
            stmt.setShort(2, metricId);
            stmt.setLong(3, productId);
            stmt.setShort(4, metricId);
            DBUtility.executeUpdate(stmt);
        } catch (SQLException e) {
            throw (SqlUtility.sqlToSlmException(e));
        } finally {
            DBUtility.close(stmt);
        } 
    }
    
    /**
     * Batches one insert per value object. A value of any other type throws before
     * sendBatchUpdate, so the batch is never sent for that collection.
     */
    @Override
    protected void doInsert(Connection con, Collection<DAO.PersistentVO> pVOs) throws SlmException {
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(SQL_INSERT);
            for (DAO.PersistentVO pVO : pVOs) {
                if (pVO instanceof ProductMetricVO) {
                    ProductMetricVO apdVO = (ProductMetricVO) pVO;
                    int i = 1;
                    DBUtility.setLong(stmt, i++, apdVO.getProductId());
                    // The short metric id widens to long for setLong.
                    DBUtility.setLong(stmt, i++, apdVO.getMetricId());
                    DBUtility.setBoolean(stmt, i++, apdVO.isDefault());
                    DBUtility.addBatchUpdate(stmt);
                } else {
                    throw objectTypeIncorrectSlmException();
                }
            }
            DBUtility.sendBatchUpdate(stmt);
        } catch (SQLException e) {
            LT.error(CLASS_NAME, "doInsert", e);
            throw (SqlUtility.sqlToSlmException(e));
        } finally {
            DBUtility.close(stmt);
        }
    }
    
    /**
     * Maps each release id to a default metric of a product on that release's branch. The ids are
     * loaded into a session temp table, and try-with-resources closes it after the query. The
     * result set and statement are closed later, in the finally block.
     */
    public Map<Long, Short> getDefaultMetricsForReleases(Set<Long> releasesId) throws SlmException {
        Connection connection = getConnection();
        PreparedStatement stmt = null;
        Map<Long, Short> result = new HashMap<Long, Short>();
        ResultSet rs = null;
        try {
        	try (SessionTmpTable tmpTable = new SessionTmpTable(connection, releasesId)) {
        		// Swaps the token for the temp table's select; "%inClause%" contains no regex
        		// metacharacters, so replaceFirst matches it literally.
        		stmt = connection.prepareStatement(SQL_GET_DEFAULT_METRICS_FOR_RELEASES.replaceFirst(IN_CLAUSE, tmpTable.returnSurroundedSelect()));
        		rs = stmt.executeQuery();
        		while (rs.next()) {
        			// When a release has several distinct default metrics, the later row
        			// overwrites the earlier one: rows (7, 3) then (7, 5) leave 7 mapped to 5.
        			result.put(DBUtility.getLong(rs, 1), DBUtility.getShort(rs, 2));
        		}
        	}
        } catch (SQLException e) {
            LT.error(CLASS_NAME, "getDefaultMetric", e);
            throw (SqlUtility.sqlToSlmException(e));
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
        return result;
    }
    
    /**
     * Reads only the first default row for the product. When no default row exists, the
     * SlmException it throws is not an SQLException, so it passes through the catch unchanged.
     */
    public short getDefaultMetric(Long productId) throws SlmException {
        short result;
        Connection connection = getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.prepareStatement(SQL_GET_DEFAULT_METRIC_FOR_PRODUCT);
            DBUtility.setOptLong(stmt, 1, productId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = DBUtility.getOptShort(rs, 1);
            } else {
                throw new SlmException("There is no default metric for product id = " + productId);
            }
        } catch (SQLException e) {
            LT.error(CLASS_NAME, "getDefaultMetric", e);
            throw (SqlUtility.sqlToSlmException(e));
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
        return result;
    }
    
    /**
     * True when at least one row matches the pair; the int metric id is bound as an integer.
     */
    public boolean checkExistence(long productId, int metricId) throws SlmException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            stmt =
                getConnection().prepareStatement(SQL_CHECK_PRODUCT_METRIC_EXISTENCE);
            DBUtility.setLong(stmt, 1, productId);
            DBUtility.setInteger(stmt, 2, metricId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = (DBUtility.getLong(rs, 1) > 0);
            }
        }  catch (SQLException e) {
            LT.error(CLASS_NAME, "checkExistence", e);
            throw (SqlUtility.sqlToSlmException(e));
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }

        return result;
    }
    
    private static final String SQL_GET_DEFAULT_METRIC_FOR_PRODUCT = 
        " select metric_id " +
        " from " + TABLE_NAME + 
        " where product_id = ? " + 
        " and is_default = 1 ";
    
    /**
     * Literal token in SQL_GET_DEFAULT_METRICS_FOR_RELEASES that is replaced by the temp table's
     * select before the statement is prepared.
     */
    private static final String IN_CLAUSE = "%inClause%";
    
    /**
     * Joining adm.branch on both product and metric keeps only releases whose branch uses the
     * product's default metric.
     */
    private static final String SQL_GET_DEFAULT_METRICS_FOR_RELEASES =
        " select distinct b.release_id, pm.metric_id " +
        " from " + TABLE_NAME + " pm " +
        " join adm.branch b on b.product_id = pm.product_id and b.metric_id = pm.metric_id " +
        " where b.release_id in " + IN_CLAUSE + " and pm.is_default = 1 ";
    
    /**
     * Deletes custom adm rows whose part number also exists as a non-custom row. DB2 takes "delete
     * from ... pn", while SQL Server needs the alias after delete.
     */
    private static final String SQL_REMOVE_DUPLICATED_PART_NUMBERS = 
    	" delete " + (isDB2() ? "" : "pn") + 
    	" from adm.part_numbers pn " +
    	" where is_custom = 1 and " + 
    	" \texists (select 1 from adm.part_numbers where part_number = pn.part_number and is_custom = 0)";
    
    /**
     * Among non-custom rows, keeps for each part number only the row with the lowest product id,
     * then metric id, and deletes the rest. Example: part X on (10, 3) and (12, 1) keeps (10, 3)
     * and deletes (12, 1).
     */
    private static final String SQL_ULTIMATE_REMOVE_DUPLICATED_PART_NUMBERS =
        " merge into adm.part_numbers pn using (" + 
        " \tselect * from ( " + 
        " \t\tselect " + 
        " \t\t\tproduct_id, " + 
        " \t\t\tmetric_id, " +
        " \t\t\tpart_number, " +
        " \t\t\trow_number() over (partition by part_number order by product_id, metric_id) as nr " + 
        " \t\tfrom adm.part_numbers " +
        "       where is_custom = 0 " +
        " \t) as t where nr > 1 " + 
        " ) as tmp on " + 
        " \tpn.product_id = tmp.product_id and " + 
        " \tpn.metric_id = tmp.metric_id and " + 
        " \tpn.part_number = tmp.part_number and" +
        " \tpn.is_custom = 0 " + 
        " when matched then delete " + semicolonForMSSQL();
    
    /**
     * Returns null when the pair has no row; otherwise every selected column is read by position,
     * and releaseId stays unset.
     */
    public ProductMetricVO find(long productId, short metricId) throws SlmException {

        ProductMetricVO result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int i;
        Connection conn = getConnection();
        try {
            stmt = conn.prepareStatement(SQL_FIND);

            i = 1;

            DBUtility.setLong(stmt, i++, productId);
            DBUtility.setShort(stmt, i++, metricId);
            rs = stmt.executeQuery();

            if (rs.next()) {
                i = 1;
                result = new ProductMetricVO();
                result.setProductId(DBUtility.getLong(rs, i++));
                result.setMetric(DBUtility.getShort(rs, i++));
                result.setDefault(DBUtility.getBoolean(rs, i++));
                result.setPartNumbers(DBUtility.getString(rs, i++));
                result.setCustom(DBUtility.getBoolean(rs, i++));
            }
        } catch (SQLException e) {
            DBUtility.traceSQLException(e, "find");
            throw (SqlUtility.sqlToSlmException(e));
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
        return result;
    }
    

    /**
     * Ensures each current software title has at least one mapping row, using the connection from
     * getConnection.
     */
    public void addPotentialNewRecordsToProductMetrics() throws SlmException {
    	try {
    		DBUtility.executeStatement(getConnection(), SQL_ADD_NEW_POTENTIAL_RECORDS_TO_PRODUCT_METRICS);
    	}  catch (SQLException e) {
            throw (SqlUtility.sqlToSlmException(e));
        } 
    }
    
    /**
     * Matches on product alone, so a title with any existing row is skipped, and only titles with
     * none get a default INTERNAL_OTHER row. Current titles are those with valid_to at the maximum
     * timestamp.
     */
    private static final String SQL_ADD_NEW_POTENTIAL_RECORDS_TO_PRODUCT_METRICS =
        " merge into " + ProductMetricDAO.TABLE_NAME + " apd " +                
        " using ( " +
        "         select " +
        "                 id, " +
        "             " + MetricType.INTERNAL_OTHER.getId() + " as metric_id " +
        "          from sam.software_titles_scd " + 
        "          where valid_to = " + DBUtility.printMaxTimestamp() +
        " ) as tmp " +
        " on " + 
        "          apd.product_id = tmp.id " + 
        " when not matched then " +
        " insert (product_id, metric_id, is_default) values (tmp.id, tmp.metric_id, 1)" + semicolonForMSSQL();
    
    /**
     * Final step of updateTable: inserts temp pairs missing from the table. For matched pairs, it
     * copies is_default and part_numbers and clears is_custom when the stored row is custom, the
     * default flag differs, or the part numbers differ. Null part numbers compare as empty
     * strings, under the same collation on both sides.
     */
    public static final String SQL_MERGE_NEW_PRODUCT_METRICS_RECORDS = 
        " merge into " + TABLE_NAME + " pm " +                
        " using ( " +
        " \tselect product_id, metric_id, is_default, part_numbers " +
        " \tfrom " + TEMP_TABLE_NAME +
        "  ) as tmp " +
        " on " + 
        " \tpm.product_id = tmp.product_id and pm.metric_id = tmp.metric_id " +
        " when not matched then " +
        " \tinsert (product_id, metric_id, is_default, part_numbers) " +
        " \tvalues (tmp.product_id, tmp.metric_id, tmp.is_default, tmp.part_numbers) " +
        " when matched and " +
        " \tpm.is_custom = 1 or pm.is_default <> tmp.is_default or coalesce(pm.part_numbers " + collate() + ",'') <> coalesce(tmp.part_numbers " + collate() + ",'') " + 
        " then " +
        " \tupdate set pm.is_default = tmp.is_default, pm.part_numbers = tmp.part_numbers, pm.is_custom = 0 " +
        semicolonForMSSQL();
    
    /**
     * Deletes non-custom rows whose product/metric pair is absent from the temp table; custom rows
     * always survive this step. Runs before SQL_MERGE_NEW_PRODUCT_METRICS_RECORDS in updateTable.
     */
    public static final String SQL_DELETE_NO_LONGER_VALID_PRODUCT_METRICS_RECORDS =
        "delete from " + TABLE_NAME + " " + 
        " where id not in ( " +
        " \tselect pm.id " +
        " \tfrom " + TABLE_NAME + " pm " +
        " \tjoin " + TEMP_TABLE_NAME + " tpm on tpm.product_id = pm.product_id and tpm.metric_id = pm.metric_id " +
        " ) and is_custom = 0";
    
}
