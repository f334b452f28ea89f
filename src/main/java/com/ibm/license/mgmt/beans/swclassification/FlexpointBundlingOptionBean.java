/*
 * Describes a bundle by ID, name and version and renders it as a map of JSON fields through the
 * AbstractJsonBean helpers. Instances come only from the nested Builder, which fixes the ID and
 * name in its constructor and lets the version be set before build.
 */
package com.ibm.license.mgmt.beans.swclassification;

import com.ibm.license.mgmt.beans.AbstractJsonBean;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Map;
import java.util.ResourceBundle;

public class FlexpointBundlingOptionBean extends AbstractJsonBean {	

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final long bundleId;
	
	private final String bundleName;

	private final String bundleVersion;

	/**
	 * @return the bundleId
	 */
	public long getBundleId() {
		return bundleId;
	}

	/**
	 * @return the bundleName
	 */
	public String getBundleName() {
		return bundleName;
	}

	/**
	 * @return the bundleVersion
	 */
	public String getBundleVersion() {
		return bundleVersion;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.license.mgmt.beans.AbstractJsonBean#toJsonReadyMap(java.util.ResourceBundle)
	 */
	@Override
	public Map<String, JsonField> toJsonReadyMap(ResourceBundle bundle) {
		Map<String, JsonField> map = createEmptyJsonReadyMap();
		putJsonValueToMap(map, "bundleId", Long.valueOf(bundleId), false);
		putJsonValueToMap(map, "bundleName", bundleName, true);
		putJsonValueToMap(map, "bundleVersion", bundleVersion, true);
		return map;
	}
	
	
	
	public static class Builder{
		
		private final long bundleId;
		
		private final String bundleName;

		/**
		 * This is the version used when bundleVersion is never called; calling it with null
		 * replaces this default with null.
		 */
		private String bundleVersion = "";
		
		public Builder(long bundleId, String bundleName){
			this.bundleId = bundleId;
			this.bundleName = bundleName;
		}
		
		/**
		 * @param val the bundleVersion to set
		 */
		public Builder bundleVersion(String val) {
			bundleVersion = val;
			return this;
		}
		/**
		 * Each call creates a new bean from the builder's current values, so a builder can be
		 * reused and later version changes do not affect beans already built.
		 */
		public FlexpointBundlingOptionBean build(){
			return new FlexpointBundlingOptionBean(this);
		}
	}
	
	private FlexpointBundlingOptionBean(Builder builder){
		bundleId = builder.bundleId;
		bundleName = builder.bundleName;
		bundleVersion = builder.bundleVersion;
	}
}
