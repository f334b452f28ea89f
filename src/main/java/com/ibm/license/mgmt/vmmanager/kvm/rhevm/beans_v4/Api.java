/*
 * Maps the version 4 entry point by field: api holds product_info, which holds name, vendor and a
 * version element. Unlike the version 3 API bean, major and minor are child elements rather than
 * attributes, and full_version sits inside version. For that reason RhevmInfoV4 reads the full
 * version from Version, not from ProductInfo.
 */
package com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4;

import com.ibm.license.mgmt.pdf.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The entry point of the oVirt / RHV REST API version 4 (GET /ovirt-engine/api), of which the
 * collector reads the product information:
 * 
 * <pre>
 * &lt;api&gt;
 *   &lt;product_info&gt;
 *     &lt;name&gt;oVirt Engine&lt;/name&gt;&lt;vendor&gt;ovirt.org&lt;/vendor&gt;
 *     &lt;version&gt;&lt;full_version&gt;4.3.6.7-1.el7&lt;/full_version&gt;&lt;major&gt;4&lt;/major&gt;&lt;minor&gt;3&lt;/minor&gt;&lt;/version&gt;
 *   &lt;/product_info&gt;
 * &lt;/api&gt;
 * </pre>
 */
@XmlRootElement(name = "api")
@XmlAccessorType(XmlAccessType.FIELD)
public class Api {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	@XmlElement(name = "product_info")
	private ProductInfo productInfo;

	public ProductInfo getProductInfo() {
		return productInfo;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ProductInfo {

		@XmlElement
		private String name;

		@XmlElement
		private String vendor;

		/**
		 * When this element is missing, the field stays null and RhevmInfoV4 rejects the entry
		 * point as having no product information.
		 */
		@XmlElement
		private Version version;

		public String getName() {
			return name;
		}

		public String getVendor() {
			return vendor;
		}

		public Version getVersion() {
			return version;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Version {

		@XmlElement(name = "full_version")
		private String fullVersion;

		/**
		 * Integer rather than int, so that a missing major element stays null. RhevmInfoV4 checks
		 * for that null before it compares major with 4.
		 */
		@XmlElement
		private Integer major;

		/**
		 * A missing minor stays null, and RhevmInfoV4 then uses 0. For example, major 4 with no
		 * minor gives the short version 4.0.
		 */
		@XmlElement
		private Integer minor;

		public String getFullVersion() {
			return fullVersion;
		}

		public Integer getMajor() {
			return major;
		}

		public Integer getMinor() {
			return minor;
		}
	}
}
