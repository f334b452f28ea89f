package com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans;

import com.ibm.license.mgmt.pdf.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The entry point of the RHEV-M REST API version 3 (GET /api), of which the collector reads the
 * product information:
 * 
 * <pre>
 * &lt;api&gt;
 *   &lt;product_info&gt;
 *     &lt;name&gt;Red Hat Enterprise Virtualization Manager&lt;/name&gt;&lt;vendor&gt;Red Hat&lt;/vendor&gt;
 *     &lt;version major="3" minor="6" build="11" revision="0"/&gt;&lt;full_version&gt;3.6.11.3-0.1.el6&lt;/full_version&gt;
 *   &lt;/product_info&gt;
 * &lt;/api&gt;
 * </pre>
 */
@XmlRootElement(name = "api")
@XmlAccessorType(XmlAccessType.FIELD)
public class API {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * This is null when the answer is not the API entry point; RhevmInfo.checkProductInfo rejects
	 * that case.
	 */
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

		@XmlElement
		private Version version;

		/**
		 * In version 3, full_version is a sibling of version, not nested inside it as in version
		 * 4.
		 */
		@XmlElement(name = "full_version")
		private String fullVersion;

		public String getName() {
			return name;
		}

		public String getVendor() {
			return vendor;
		}

		public Version getVersion() {
			return version;
		}

		public String getFullVersion() {
			return fullVersion;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Version {

		/**
		 * In version 3, major and minor are attributes, not child elements as in version 4. The
		 * build and revision attributes are not mapped, so unmarshalling skips them.
		 */
		@XmlAttribute
		private Integer major;

		@XmlAttribute
		private Integer minor;

		public Integer getMajor() {
			return major;
		}

		public Integer getMinor() {
			return minor;
		}
	}
}
