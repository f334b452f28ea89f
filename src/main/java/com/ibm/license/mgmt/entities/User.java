/*
 * Holds one user account record as a bean that JAXB can marshal to and from a User XML element,
 * and that Java serialization can also write. Each property is a private field with a plain getter
 * and setter. The XmlElement annotations on the getters set the element names. propOrder lists the
 * bean property names taken from those getters and fixes the order in which the elements are
 * written, with roles last. toString gives a readable line that shows only whether the password
 * hash and API token are set.
 */
package com.ibm.license.mgmt.entities;

import com.ibm.license.mgmt.pdf.Copyright;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The User class for JAXB object
 */

@XmlRootElement(name = "User")
@XmlType(name = "UserType", propOrder =
        {
                "computerGroup",
                "username",
                "passwordHash",
                "emailAddress",
                "contactInfo",
                "apiToken",
                "locale",
                "authenticationMethod",
                "roles"
        })
public class User implements Serializable
{

	// Pinned explicitly so the serialized form does not rely on a UID computed from the class
	// shape.
	private static final long serialVersionUID = -5699872220656787783L;
	
	final static String COPYRIGHT = Copyright.COPYRIGHT;
	
    // Each of these strings equals the element name given on the matching getter below, e.g.
    // PASSWORD_HASH and the password_hash element.
    public static final String COMPUTER_GROUP = "computer_group";
    public static final String USERNAME = "username";
    public static final String PASSWORD_HASH = "password_hash";
    public static final String EMAIL_ADDRESS = "email_address";
    public static final String CONTACT_INFO = "contact_info";
    public static final String API_TOKEN = "api_token";
    public static final String LOCALE = "locale";
    public static final String AUTHENTICATION_METHOD = "authentication_method";
    public static final String ROLES = "roles";

	private String computer_group;
	private String username;
	private String password_hash;
	private String email_address;
	private String contact_info;
	private String api_token;
	private String locale;
	private String authentication_method;
	// Declared as ArrayList rather than List, so setRoles accepts only that concrete type.
	private ArrayList<String> roles;

	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder(); 
		sb.append(", computerGroup="); 
		sb.append(computer_group);
		sb.append(", username="); 
		sb.append(username);
		sb.append(", passwordHash="); 
		// A set hash prints as "****" and an unset one as "null", so output shows presence but
		// never the value.
		sb.append(password_hash == null ? null : "****");
		sb.append(", emailAddress="); 
		sb.append(email_address);
		sb.append(", contactInfo="); 
		sb.append(contact_info);
		sb.append(", api_token="); 
		// Masked the same way as the password hash.
		sb.append(api_token == null ? null : "****");
		sb.append(", locale="); 
		sb.append(locale);
		sb.append(", roles="); 
		// Printed through ArrayList.toString, e.g. [admin, viewer], or "null" when unset.
		sb.append(roles);
		sb.append(", authenticationMethod="); 
		sb.append(authentication_method);
		sb.append("]");
		return sb.toString();
	}

	// propOrder refers to the property name computerGroup taken from this getter, not to the field
	// name or the element name.
	@XmlElement(name = "computer_group")
	public String getComputerGroup() 
	{
		return computer_group;
	}

	public void setComputerGroup(String computerGroup) 
	{
		this.computer_group = computerGroup;
	}

	@XmlElement(name = "username")
	public String getUsername() 
	{
		return username;
	}

	public void setUsername(String username) 
	{
		this.username = username;
	}

	@XmlElement(name = "password_hash")
	public String getPasswordHash() 
	{
		return password_hash;
	}

	public void setPasswordHash(String passwordHash) 
	{
		this.password_hash = passwordHash;
	}

	@XmlElement(name = "email_address")
	public String getEmailAddress() 
	{
		return email_address;
	}

	public void setEmailAddress(String emailAddress) 
	{
		this.email_address = emailAddress;
	}

	@XmlElement(name = "contact_info")
	public String getContactInfo() 
	{
		return contact_info;
	}

	public void setContactInfo(String contactInfo) 
	{
		this.contact_info = contactInfo;
	}

	@XmlElement(name = "api_token")
	public String getApiToken() 
	{
		return api_token;
	}

	public void setApiToken(String apiToken) 
	{
		this.api_token = apiToken;
	}

	@XmlElement(name = "locale")
	public String getLocale() 
	{
		return locale;
	}

	public void setLocale(String locale) 
	{
		this.locale = locale;
	}

	@XmlElement(name = "authentication_method")
	public String getAuthenticationMethod() 
	{
		return authentication_method;
	}

	public void setAuthenticationMethod(String authenticationMethod) 
	{
		this.authentication_method = authenticationMethod;
	}
	
	// Each list entry is written as its own repeated roles element, and reading the XML collects
	// those elements back into the list.
	@XmlElement(name = "roles")
	public ArrayList<String> getRoles() 
	{
		return roles;
	}

	// Keeps the caller's list object, so later changes the caller makes to that list show up here.
	public void setRoles(ArrayList<String> roles) 
	{
		this.roles = roles;
	}
}
