/*
 * Reports the PVU table import state as two values, an int and an age string. It exposes them to
 * JAXB as the XML root element PvuTableImportStatus and to the JSON layer through toJsonReadyMap.
 */
package com.ibm.license.mgmt.beans;

import com.ibm.license.mgmt.pdf.Copyright;

import java.io.Serializable;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="PvuTableImportStatus")
@XmlType(name="PvuTableImportStatus", propOrder={ "pvu_table_to_be_imported", "pvu_table_age" }) 
public class PvuTableImportStatusBean extends AbstractJsonBean implements Serializable {
	private static final long serialVersionUID = 246208462998145538L;
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    // These constants equal the XML element names and the propOrder entries, so the JSON keys and
    // the XML elements share the same names and order.
    public static final String PVU_TABLE_TO_BE_IMPORTED = "pvu_table_to_be_imported";
	public static final String PVU_TABLE_AGE = "pvu_table_age";

	private int pvu_table_to_be_imported;
	private String pvu_table_age;
	
	@XmlElement(name="pvu_table_to_be_imported")
	public int getPvu_table_to_be_imported() {
		return pvu_table_to_be_imported;
	}

	public void setPvu_table_to_be_imported(int pvu_table_to_be_imported) {
		this.pvu_table_to_be_imported = pvu_table_to_be_imported;
	}

	@XmlElement(name="pvu_table_age")
	public String getPvu_table_age() {
		return pvu_table_age;
	}

	public void setPvu_table_age(String pvu_table_age) {
		this.pvu_table_age = pvu_table_age;
	}

	@Override
    public Map<String, JsonField> toJsonReadyMap(ResourceBundle rb){
    	Map<String, JsonField> map = createEmptyJsonReadyMap();
    	
		// The int is boxed and added with skipApostrophe true. The age string uses the
		// four-argument overload, which leaves skipApostrophe false, and is marked not
		// formattable.
		putJsonValueToMap(map, PVU_TABLE_TO_BE_IMPORTED, Integer.valueOf(pvu_table_to_be_imported), false, true);
		
		putJsonValueToMap(map, PVU_TABLE_AGE, pvu_table_age, false);
		
		return map;
    }
}
