/*
 * Declares eight constants whose names all share the scoped_etl_ prefix; nothing else is defined
 * here.
 */
package com.ibm.license.mgmt.dao.system;

public enum EtlSettings {

	scoped_etl_enabled,
	scoped_etl_site_name,
	scoped_etl_site_is_custom,
	scoped_etl_analysis_name,
	scoped_etl_analysis_property_id,
	scoped_etl_based_on,
	scoped_etl_resultstext_match,
	scoped_etl_overwrite_on_migration
	
}
