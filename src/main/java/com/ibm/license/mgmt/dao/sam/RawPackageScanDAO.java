/*
 * Stores one raw package fact per property and computer, upserting into sam.raw_package_facts for
 * Windows and into sam.raw_unix_package_facts otherwise. Each statement merges a one-row source
 * built from three parameters, so a repeated call for the same property and computer overwrites
 * the stored value instead of adding a row.
 */
package com.ibm.license.mgmt.dao.sam;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.dbo.ComputerPropertyDAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RawPackageScanDAO extends DAO {


	static final String COPYRIGHT = Copyright.COPYRIGHT ;
	
	/**
	 * The parameters bind in the order property id, computer id, value. The match uses only the
	 * first two, so value is the only column an update changes.
	 */
	private static final String SQL_INSERT_WINDOWS =
		" merge into sam.raw_package_facts rp using ( "
		+ " \tselect ? as package_property_id, ? as computer_id, ? as value "
		+ fromSysDummy() +" ) tmp"
		+ " on rp.package_property_id = tmp.package_property_id and "
		+ "rp.computer_id = tmp.computer_id "
		+ " when not matched then insert (package_property_id, computer_id, value) "
		+ "values (tmp.package_property_id,tmp.computer_id,tmp.value) "
		+ " when matched then update set rp.value = tmp.value "
		+ semicolonForMSSQL();
	

	/**
	 * Same shape as the Windows merge, keyed on unix_package_property_id instead.
	 */
	private static final String SQL_INSERT_UNIX =
		" merge into sam.raw_unix_package_facts rp using ( "
		+ " \tselect ? as unix_package_property_id, ? as computer_id, ? as value "
		+ fromSysDummy() + " ) tmp"
		+ " on rp.unix_package_property_id = tmp.unix_package_property_id and "
		+ "rp.computer_id = tmp.computer_id "
		+ " when not matched then insert (unix_package_property_id, computer_id, value) "
		+ "values (tmp.unix_package_property_id,tmp.computer_id,tmp.value) "
		+ " when matched then update set rp.value = tmp.value "
		+ semicolonForMSSQL();	
	
	



	public void insertNew( boolean isWindows , int packagePropertyIdRaw, 
			Long computerId, String packageString) throws SlmException {		
		
		PreparedStatement stmt = null ;
		try {
			// isWindows picks the target table. The same three bindings serve both statements
			// because their parameter order is identical.
			stmt = getConnection().prepareStatement(isWindows?
					SQL_INSERT_WINDOWS: SQL_INSERT_UNIX) ;
			DBUtility.setLong( stmt, 1, packagePropertyIdRaw) ;
			DBUtility.setLong( stmt, 2, computerId ) ;
			DBUtility.setString(stmt, 3, packageString);
			stmt.executeUpdate() ;			
		} catch ( SQLException e ) {
			// The failure is logged before it is converted, so the SQLException is recorded even
			// if the caller handles the SlmException.
			LT.error( ComputerPropertyDAO.class.getSimpleName(), "insertAll", e ) ;
			throw SqlUtility.sqlToSlmException( e ) ;
		} finally {
			DBUtility.close( stmt ) ;
		}
	}
	
}
