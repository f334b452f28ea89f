/*
 * Wraps a list of VMManager objects so JAXB can marshal them as one VMManagers root element.
 */
package com.ibm.license.mgmt.entities;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The VMManager collection class for JAXB object
 */

@XmlRootElement(name = "VMManagers")
@XmlType(name = "VMManagersType")
public class VMManagerCollection 
{   
	final static String COPYRIGHT = Copyright.COPYRIGHT;
	
	private List<VMManager> VMManagers;
	
	/**
	 * The element name is singular, so a list of two managers becomes two VMManager children under
	 * one VMManagers root.
	 */
	@XmlElement(name = "VMManager")
	public List<VMManager> getVMManagers() 
	{
		return VMManagers;
	}

	/**
	 * Stores the given list reference as is.
	 */
	public void setVMManagers(List<VMManager> vMManagers) 
	{
		VMManagers = vMManagers;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("VMManagerCollection [VMManagers=");
		// Uses the list's own toString, so each entry prints through VMManager.toString.
		builder.append(VMManagers);
		builder.append("]");
		return builder.toString();
	}
}
