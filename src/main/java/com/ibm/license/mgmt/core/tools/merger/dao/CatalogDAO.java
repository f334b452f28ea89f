package com.ibm.license.mgmt.core.tools.merger.dao;

import com.ibm.license.mgmt.core.tools.merger.core.tables.Schema;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>
 * The DAO class for catalog management and access actions.
 * </p>
 */
public class CatalogDAO extends DAO {

  private static final String CLASSNAME = CatalogDAO.class.getName();

  /**
   * Run a statement that performs an update on the catalog database.
   * 
   * @param statement The statement to run
   * @return An integer specifying the number of rows affected (or 0 if it was not something
   *         affecting the rows)
   * @throws SlmException 
   */
  public int runCatalogUpdate(final String statement) throws SlmException {
    final String METHOD = "runCatalogUpdate";
    int result = 0;
    // try-with-resources closes the Statement even when executeUpdate throws.
    try (Statement stmt = getConnection().createStatement()) {
      result = stmt.executeUpdate(statement);
    } catch (SQLException e) {
      LT.warning(CLASSNAME, METHOD, "Exception while running query: '" + statement + "'.");
      throw SqlUtility.sqlToSlmException(e);
    } catch (SlmException e) {
      LT.warning(CLASSNAME, METHOD, "Exception while getting connection (query: '" + statement + "').");
      throw e;
    }
    return result;
  }
  
  /**
   * Update the statistics for a table.
   * 
   * Runs on the ibm table and its sam "_persistent" and "_scd" variants.
   * 
   * @param tableName Full table name like, "schema.tblName"
   * @throws SlmException
   */
  public void runStatsOnTables(String tableName) throws SlmException {
	    // Strips the schema only when the name has exactly one dot. "sam.publishers" becomes
	    // "publishers", while a name with no dot or two dots is used whole.
	    String tableNameWithOutSchema = tableName;
	    String[] tab = tableNameWithOutSchema.split("\\.");
	    if(tab.length == 2) {
	    	tableNameWithOutSchema = tab[1];
	    }
	    
	    // update stats
	    DBUtility.runRunstatsOnTable(getConnection(), (Schema.IBM.toString() + "." + tableNameWithOutSchema).toLowerCase());
	    DBUtility.runRunstatsOnTable(getConnection(), (Schema.SAM.toString()+ "." + tableNameWithOutSchema + "_persistent").toLowerCase());
	    DBUtility.runRunstatsOnTable(getConnection(), (Schema.SAM.toString() + "." + tableNameWithOutSchema + "_scd").toLowerCase());
  }
}
