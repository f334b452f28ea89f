/*
 * Holds the identifiers, names, vendor names and flags read from a request, so later code can pick
 * the component and release to act on. All eleven values are set once in the constructor and
 * afterwards only read through getters. Every value is a wrapper type or a String, so any of them
 * may be null. equals and hashCode use the same eleven fields, so equal beans always produce equal
 * hash codes when instances are used as map keys or set members. toString prints all eleven
 * fields.
 */
package com.ibm.license.mgmt.beans.rest;

import com.ibm.license.mgmt.pdf.Copyright;

import java.io.Serializable;

/**
 * Beans used for loading request parameters and choosing the component and release to be updated/created/acknowledged/etc
 *
 */
public class RequestParametersBean implements Serializable {

	/**
	 * Fixed stream version for Java serialization; changing it makes previously serialized
	 * instances fail to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = 3617457581144238832L;
	
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private final Long componentId;
	
	private final Long releaseId;

	private final Boolean confirmed;

	private final Boolean complexComponent;

	private final String componentName;

	private final String releaseName;

	private final String releaseGuid;

	private final String componentGuid;

	private final String componentVendorName;

	private final String releaseVendorName;
	
	private final Boolean currentInstances;

	/**
	 * Arguments are positional and several share a type: releaseGuid comes before componentGuid,
	 * and componentVendorName comes before releaseVendorName, so swapping two String arguments
	 * still compiles but fills the wrong fields. Nothing is checked or defaulted, so a null
	 * argument stays null.
	 */
	public RequestParametersBean(Long componentId, Long releaseId,
			Boolean confirmed, Boolean complexComponent, String componentName,
			String releaseName, String releaseGuid, String componentGuid,
			String componentVendorName, String releaseVendorName, Boolean currentInstances) {
		super();
		this.componentId = componentId;
		this.releaseId = releaseId;
		this.confirmed = confirmed;
		this.complexComponent = complexComponent;
		this.componentName = componentName;
		this.releaseName = releaseName;
		this.releaseGuid = releaseGuid;
		this.componentGuid = componentGuid;
		this.componentVendorName = componentVendorName;
		this.releaseVendorName = releaseVendorName;
		this.currentInstances = currentInstances;
	}

	public Long getComponentId() {
		return componentId;
	}

	public Long getReleaseId() {
		return releaseId;
	}

	/**
	 * Returns the Boolean exactly as given, which may be null, so callers that unbox it need a
	 * null check first.
	 */
	public Boolean getConfirmed() {
		return confirmed;
	}

	public Boolean getComplexComponent() {
		return complexComponent;
	}

	public String getComponentName() {
		return componentName;
	}

	public String getReleaseName() {
		return releaseName;
	}

	public String getReleaseGuid() {
		return releaseGuid;
	}

	public String getComponentGuid() {
		return componentGuid;
	}

	public String getComponentVendorName() {
		return componentVendorName;
	}

	public String getReleaseVendorName() {
		return releaseVendorName;
	}

	public Boolean getCurrentInstances() {
		return currentInstances;
	}

	/* 
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Folds each field into a running value using the usual 31 multiplier, with a null field
		// adding 0. If every field is null, each step only multiplies by 31, giving 31 to the
		// eleventh power wrapped to int. Any field added to equals must also be added here, or
		// equal beans could hash differently.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ (complexComponent == null ? 0 : complexComponent.hashCode());
		result = prime * result
				+ (componentGuid == null ? 0 : componentGuid.hashCode());
		result = prime * result
				+ (componentId == null ? 0 : componentId.hashCode());
		result = prime * result
				+ (componentName == null ? 0 : componentName.hashCode());
		result = prime
				* result
				+ (componentVendorName == null ? 0 : componentVendorName
						.hashCode());
		result = prime * result
				+ (confirmed == null ? 0 : confirmed.hashCode());
		result = prime * result
				+ (currentInstances == null ? 0 : currentInstances.hashCode());
		result = prime * result
				+ (releaseGuid == null ? 0 : releaseGuid.hashCode());
		result = prime * result
				+ (releaseId == null ? 0 : releaseId.hashCode());
		result = prime * result
				+ (releaseName == null ? 0 : releaseName.hashCode());
		result = prime
				* result
				+ (releaseVendorName == null ? 0 : releaseVendorName.hashCode());
		return result;
	}

	/* 
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing exact runtime classes instead of using instanceof means an instance of a
		// subclass is never equal to a plain RequestParametersBean, even when all fields are
		// identical.
		if (getClass() != obj.getClass()) {
			return false;
		}
		RequestParametersBean other = (RequestParametersBean) obj;
		// Every field is compared the same way: two nulls match, a null against a value does not,
		// and otherwise the wrapper's own equals decides, so Long values compare by number and not
		// by reference.
		if (complexComponent == null) {
			if (other.complexComponent != null) {
				return false;
			}
		} else if (!complexComponent.equals(other.complexComponent)) {
			return false;
		}
		if (componentGuid == null) {
			if (other.componentGuid != null) {
				return false;
			}
		} else if (!componentGuid.equals(other.componentGuid)) {
			return false;
		}
		if (componentId == null) {
			if (other.componentId != null) {
				return false;
			}
		} else if (!componentId.equals(other.componentId)) {
			return false;
		}
		if (componentName == null) {
			if (other.componentName != null) {
				return false;
			}
		} else if (!componentName.equals(other.componentName)) {
			return false;
		}
		if (componentVendorName == null) {
			if (other.componentVendorName != null) {
				return false;
			}
		} else if (!componentVendorName.equals(other.componentVendorName)) {
			return false;
		}
		if (confirmed == null) {
			if (other.confirmed != null) {
				return false;
			}
		} else if (!confirmed.equals(other.confirmed)) {
			return false;
		}
		if (currentInstances == null) {
			if (other.currentInstances != null) {
				return false;
			}
		} else if (!currentInstances.equals(other.currentInstances)) {
			return false;
		}
		if (releaseGuid == null) {
			if (other.releaseGuid != null) {
				return false;
			}
		} else if (!releaseGuid.equals(other.releaseGuid)) {
			return false;
		}
		if (releaseId == null) {
			if (other.releaseId != null) {
				return false;
			}
		} else if (!releaseId.equals(other.releaseId)) {
			return false;
		}
		if (releaseName == null) {
			if (other.releaseName != null) {
				return false;
			}
		} else if (!releaseName.equals(other.releaseName)) {
			return false;
		}
		if (releaseVendorName == null) {
			if (other.releaseVendorName != null) {
				return false;
			}
		} else if (!releaseVendorName.equals(other.releaseVendorName)) {
			return false;
		}
		return true;
	}

	/* 
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Fields are printed in constructor order, not the alphabetical order used by hashCode and
		// equals. A null field is written as the text null, because StringBuilder.append turns a
		// null object into that word.
		final StringBuilder builder = new StringBuilder();
		builder.append("RequestParametersBean [componentId=");
		builder.append(componentId);
		builder.append(", releaseId=");
		builder.append(releaseId);
		builder.append(", confirmed=");
		builder.append(confirmed);
		builder.append(", complexComponent=");
		builder.append(complexComponent);
		builder.append(", componentName=");
		builder.append(componentName);
		builder.append(", releaseName=");
		builder.append(releaseName);
		builder.append(", releaseGuid=");
		builder.append(releaseGuid);
		builder.append(", componentGuid=");
		builder.append(componentGuid);
		builder.append(", componentVendorName=");
		builder.append(componentVendorName);
		builder.append(", releaseVendorName=");
		builder.append(releaseVendorName);
		builder.append(", currentInstances=");
		builder.append(currentInstances);
		builder.append("]");
		return builder.toString();
	}

	
}
