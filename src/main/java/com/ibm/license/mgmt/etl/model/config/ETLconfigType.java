package com.ibm.license.mgmt.etl.model.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ETLconfigType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ETLconfigType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}processSteps"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ETLconfigType", propOrder = { "processSteps" })
public class ETLconfigType {

	// The field is null when the processSteps element is absent; JAXB binds the field directly.
	@XmlElement(required = true)
	protected ProcessStepsType processSteps;

	/**
	 * Gets the value of the processSteps property.
	 * 
	 * @return possible object is {@link ProcessStepsType }
	 * 
	 */
	public ProcessStepsType getProcessSteps() {
		return processSteps;
	}

	/**
	 * Sets the value of the processSteps property.
	 * 
	 * @param value
	 *            allowed object is {@link ProcessStepsType }
	 * 
	 */
	public void setProcessSteps(final ProcessStepsType value) {
		processSteps = value;
	}

}
