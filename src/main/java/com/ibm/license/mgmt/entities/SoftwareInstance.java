/*
 * Holds one discovered software installation: computer, component and release identity, discovery
 * times, and confirmation and exclusion state. JAXB binds it to a SoftwareInstance element whose
 * children follow the declared propOrder. getInstancesFromXML streams these elements off an event
 * reader in batches, so a large document is never unmarshalled whole. The confirmed state is
 * stored as a short code and translated to and from a string for XML, while the raw code is kept
 * out of the XML for database use.
 */
package com.ibm.license.mgmt.entities;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

@XmlRootElement(name = "SoftwareInstance")
@XmlType(name = "SoftwareInstanceType", propOrder = { "id", "computerId", "hostname", "remoteComputerId", "nodeTag",
		"installPath", "startTime", "endTime", "componentId", "componentGuid", "componentName", "componentVersion",
		"componentVendor", "releaseId", "releaseGuid", "releaseName", "releaseVersion", "releaseVendor",
		"confidenceLevel", "confirmed", "excluded", "exclusionReason", "exclusionComment", "lastModified",
		"overwrite" })
public class SoftwareInstance implements Serializable {

	// Kept fixed so that serialized instances stay readable after changes to the class.
	private static final long serialVersionUID = 4304041709406557888L;

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	// Element names used by the XML bindings below; SOFTWARE_INSTANCE_TAG is also what the batch
	// reader looks for when deciding which start elements to unmarshal.
	public static final String SOFTWARE_INSTANCE_ID = "SoftwareInstanceId";

	public static final String COMPUTER_ID = "ComputerId";

	public static final String REMOTE_COMPUTER_ID = "RemoteComputerId";

	public static final String HOST_NAME = "HostName";

	public static final String NODE_TAG = "ServerName";

	public static final String INSTALL_PATH = "InstallPath";

	public static final String START_TIME = "DiscoveryStartTime";

	public static final String END_TIME = "DiscoveryEndTime";

	public static final String CONFIDENCE_LEVEL = "ConfidenceLevel";

	public static final String CONFIRMED = "Confirmed";

	public static final String COMPONENT_ID = "ComponentId";
	public static final String COMPONENT_GUID = "ComponentGuid";

	public static final String COMPONENT_VENDOR = "ComponentVendor";

	public static final String COMPONENT_NAME = "ComponentName";

	public static final String COMPONENT_VERSION = "ComponentVersion";

	public static final String RELEASE_ID = "ReleaseId";
	public static final String RELEASE_GUID = "ReleaseGuid";
	public static final String RELEASE_VENDOR = "ReleaseVendor";
	public static final String RELEASE_NAME = "ReleaseName";
	public static final String RELEASE_VERSION = "ReleaseVersion";
	public static final String LAST_MODIFIED = "LastModified";
	public static final String OVERWRITE = "Overwrite";
	public static final String EXCLUDED = "Excluded";
	public static final String EXCLUSION_REASON = "ExclusionReason";
	public static final String EXCLUSION_COMMENT = "ExclusionComment";
	public static final String SOFTWARE_INSTANCE_TAG = "SoftwareInstance";

	// find() succeeds when the text holds at least one non-whitespace character, so indentation
	// and newlines between tags never trigger the warning.
	private static Pattern PATTERN = Pattern.compile("\\S"); // any non white space character

	// Element order in the XML follows propOrder above, not the order of these fields.
	private long id;
	
	private long computerId;
	
	private long remoteComputerId;

	private long releaseId;

	private String releaseGuid;

	private String releaseName;

	private String releaseVersion;

	private String releaseVendor;

	private long componentId;
	
	private String componentGuid;

	private String componentName;

	private String componentVersion;

	private String componentVendor;

	private String hostname;

	private String nodeTag;

	private String installPath;

	private Date startTime;

	private Date endTime;

	private int confidenceLevel;

	// Starts at -1 so that getConfirmed returns null until a value is set, and the element is then
	// left out of the XML.
	private short confirmed = -1; // database specific representation - -1 null, 0 N/A, 1 false, 2 true

	private boolean excluded;
	
	private Integer exclusionReason;

	private String exclusionComment;

	private Date lastModified;

	private boolean overwrite;

	// Reads up to maxCount instances from the current reader position and stops when the limit is
	// hit or when peek reports the end of the stream; anything not yet read stays in the reader
	// for the next call. Example: with five instances and maxCount 2, successive calls return 2, 2
	// and 1 instances, then an empty list.
	public static List<SoftwareInstance> getInstancesFromXML(Unmarshaller unmarshaller, XMLEventReader reader,
			int maxCount) throws XMLStreamException, JAXBException {
		// A negative maxCount throws IllegalArgumentException here.
		List<SoftwareInstance> result = new ArrayList<>(maxCount);
		boolean foundGarbageChars = false;
		for (XMLEvent peek = reader.peek(); peek != null; peek = reader.peek()) {
			// Peeking rather than reading leaves the matching start element in place, so unmarshal
			// can consume the whole element from its start tag through its end tag.
			if (peek.isStartElement() && SOFTWARE_INSTANCE_TAG.equals(peek.asStartElement().getName().getLocalPart())) {
				SoftwareInstance si = (SoftwareInstance) unmarshaller.unmarshal(reader);
				result.add(si);
				// The check comes after the add, so a maxCount of 0 still returns one instance.
				if (result.size() >= maxCount) {
					break;
				}
			} else {
				// Every other event, such as the surrounding tags, comments or text, is consumed
				// and dropped so the loop can advance.
				XMLEvent tmp = reader.nextEvent();
				// Only the first stray text is noted; once the flag is set, further checks are
				// skipped and a single warning is logged after the loop.
				if (!foundGarbageChars) {
					if (tmp.isCharacters()) {
						String str = tmp.asCharacters().getData();
						if (str != null) {
							if (PATTERN.matcher(str).find()) {
								foundGarbageChars = true;
							}
						}
					}
				}
			}
		}
		if (foundGarbageChars) {
			LT.warning("getInstancesFromXML", "WARNING! Found some unexpected characters between tags in parsed XML.");
		}
		return result;
	}

	@Override
	public String toString() {
		return " id: " + id + " computerId: " + computerId + " remoteComputerId: " + remoteComputerId + " hostname: "
				+ hostname + " nodeTag: " + nodeTag + " installPath: " + installPath + " startTime: " + startTime
				+ " endTime: " + endTime + " excluded: " + excluded + " exclusionReason: " + exclusionReason
				+ " exclusionComment: " + exclusionComment + " componentId: " + componentId + " componentGUID: "
				+ componentGuid + " componentName: " + componentName + " componentVersion: " + componentVersion
				+ " releaseId:" + releaseId + " releaseGUID:" + releaseGuid + " releaseName: " + releaseName
				+ " releaseVersion: " + releaseVersion + " lastModified: " + lastModified;
	}

	@XmlElement(name = SOFTWARE_INSTANCE_ID)
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

    @XmlElement(name = COMPUTER_ID)
	public long getComputerId() {
		return computerId;
	}

	public void setComputerId(long computerId) {
		this.computerId = computerId;
	}

    @XmlElement(name = REMOTE_COMPUTER_ID)
	public long getRemoteComputerId() {
		return remoteComputerId;
	}

	public void setRemoteComputerId(long remoteComputerId) {
		this.remoteComputerId = remoteComputerId;
	}

    @XmlElement(name = COMPONENT_ID)
	public long getComponentId() {
		return componentId;
	}

	public void setComponentId(long componentId) {
		this.componentId = componentId;
	}

    @XmlElement(name = RELEASE_ID)
	public long getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(long releaseId) {
		this.releaseId = releaseId;
	}

    @XmlElement(name = COMPONENT_NAME)
	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

    @XmlElement(name = COMPONENT_VERSION)
	public String getComponentVersion() {
		return componentVersion;
	}

	public void setComponentVersion(String componentVersion) {
		this.componentVersion = componentVersion;
	}

    @XmlElement(name = HOST_NAME)
	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

    @XmlElement(name = INSTALL_PATH)
	public String getInstallPath() {
		return installPath;
	}

	public void setInstallPath(String installPath) {
		this.installPath = installPath;
	}

    @XmlElement(name = RELEASE_NAME)
	public String getReleaseName() {
		return releaseName;
	}

	public void setReleaseName(String releaseName) {
		this.releaseName = releaseName;
	}

    @XmlElement(name = RELEASE_VERSION)
	public String getReleaseVersion() {
		return releaseVersion;
	}

	public void setReleaseVersion(String releaseVersion) {
		this.releaseVersion = releaseVersion;
	}

    @XmlElement(name = NODE_TAG)
	public String getNodeTag() {
		return nodeTag;
	}

	public void setNodeTag(String nodeTag) {
		this.nodeTag = nodeTag;
	}

    @XmlElement(name = START_TIME)
	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

    @XmlElement(name = END_TIME)
	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

    // Only lastModified goes through DateAdapter; the other dates use the default JAXB date
    // binding.
    @XmlElement(name = LAST_MODIFIED)
	@XmlJavaTypeAdapter(DateAdapter.class)
	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

    // Per-instance overwrite flag, separate from the overwrite attribute on
    // SoftwareInstanceCollection.
    @XmlElement(name = OVERWRITE)
	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

    @XmlElement(name = COMPONENT_GUID)
	public String getComponentGuid() {
		return componentGuid;
	}

	public void setComponentGuid(String componentGuid) {
		this.componentGuid = componentGuid;
	}

    @XmlElement(name = RELEASE_GUID)
	public String getReleaseGuid() {
		return releaseGuid;
	}

	public void setReleaseGuid(String releaseGuid) {
		this.releaseGuid = releaseGuid;
	}

    @XmlElement(name = COMPONENT_VENDOR)
	public String getComponentVendor() {
		return componentVendor;
	}

	public void setComponentVendor(String componentVendor) {
		this.componentVendor = componentVendor;
	}

    @XmlElement(name = RELEASE_VENDOR)
	public String getReleaseVendor() {
		return releaseVendor;
	}

	public void setReleaseVendor(String releaseVendor) {
		this.releaseVendor = releaseVendor;
	}

    @XmlElement(name = CONFIDENCE_LEVEL)
	public int getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(int confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	// Exposes the raw code, -1 to 2, for storage and keeps it out of the XML, where getConfirmed
	// stands in for it.
	@XmlTransient
	public short getDBConfirmed() {
		return confirmed;
	}

	public void setDBConfirmed(short confirmed) {
		this.confirmed = confirmed;
	}

	// Maps the code to text: -1 gives null, 0 gives N/A, 1 gives false, and any other value,
	// including 2, gives true.
	@XmlElement(name = CONFIRMED)
	public String getConfirmed() {
		if (confirmed != (-1)) {
			if (confirmed == (0)) { // n/a
				return "N/A"; //$NON-NLS-1$
			} else if (confirmed == (1)) { // false
				return "false"; //$NON-NLS-1$
			} else {
				return "true"; //$NON-NLS-1$
			}
		} else {
			return null;
		}
	}

	// Matching is exact and case-sensitive: "true" sets 2, "false" sets 1, and anything else,
	// including "TRUE", "N/A" or null, sets 0. A setter call therefore never restores the unset
	// state of -1.
	public void setConfirmed(String confirmed) {
		if ("false".equals(confirmed)) {
			this.confirmed = (1);
		} else if ("true".equals(confirmed)) {
			this.confirmed = (2);
		} else {
			this.confirmed = (0);
		}
	}

	@XmlElement(name = EXCLUDED)
	public boolean isExcluded() {
		return excluded;
	}

	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
	}

	// Boxed so that a missing reason stays null and is left out of the XML, unlike the primitive
	// fields, which default to zero or false.
	@XmlElement(name = EXCLUSION_REASON)
	public Integer getExclusionReason() {
		return exclusionReason;
	}

	public void setExclusionReason(Integer exclusionReason) {
		this.exclusionReason = exclusionReason;
	}

	@XmlElement(name = EXCLUSION_COMMENT)
	public String getExclusionComment() {
		return exclusionComment;
	}

	public void setExclusionComment(String exclusionComment) {
		this.exclusionComment = exclusionComment;
	}

}
