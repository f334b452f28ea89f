package com.ibm.license.mgmt.etl.model.config;

import com.ibm.license.mgmt.pdf.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for parameterType complex type: one name/value parameter handed
 * to a process step, e.g. <code>&lt;parameter name="datasourceId" value="1"/&gt;</code>.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="parameterType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="value" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "parameterType")
public class ParameterType {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The schema marks both attributes as required, but JAXB does not check that without a schema,
	 * so either can be null after reading.
	 */
	@XmlAttribute
	protected String name;
	/**
	 * With FIELD access JAXB sets the fields directly, so no setters are needed to read a
	 * parameter.
	 */
	@XmlAttribute
	protected String value;

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the value of the value property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getValue() {
		return value;
	}

}
