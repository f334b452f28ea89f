/*
 * Lists public cloud offerings as vendor and name pairs and maps the combined display string back
 * to its constant. It also hands out two lazily built, cached sets of offering names, the second
 * leaving out the IBM_POWER and IBM_CLOUD_LINUXONE names.
 */
package com.ibm.ilmt.core.dao.constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public enum PublicCloudType {
	IBM_SOFTLAYER ("IBM","SoftLayer"),
	IBM_CLOUD_LINUXONE ("IBM","Cloud LinuxONE VS"),
	IBM_POWER ("IBM","Power Virtual Server"),
	MS_AZURE ("Microsoft","Azure"),
	AMAZON_EC2 ("Amazon","EC2"),
	GOOGLE_CLOUD ("Google","Compute Engine Public Cloud"),
	ORACLE_CLOUD ("Oracle","Compute Instance"),
	ALIBABA_CLOUD ("Alibaba","Elastic Compute Service"),
	TENCENT_CLOUD ("Tencent","Cloud Server Instance"),
	NEC_CLOUD ("NEC","Cloud IaaS Instance"),
	FUJITSU_CLOUD ("Fujitsu","Cloud IaaS Instance"),
	NTT_ECL ("NTT","Enterprise Cloud Server"),
	NTT_VMWARE ("NTT","IaaS Powered by VMware");

	private final String vendor;
	private final String name;
	private static Set<String> namesSet = null;
	private static Set<String> namesSetX86 = null;

	private PublicCloudType(String vendor, String name) {
		this.vendor = vendor;
		this.name = name;
	}
	
	/**
	 * Gives the vendor, one space, then the name; for each constant this is exactly the case label
	 * that getTypeByPublicCloudGuestCloudName maps back to it.
	 */
	@Override
	public String toString() {
		return vendor + " " + name;
	}
	
	public String getName() {
		return name;
	}
	
	public String getVendor() {
		return vendor;
	}
	
	/**
	 * Returns null for any string that matches no case, and a null cloudName makes the string
	 * switch throw NullPointerException.
	 */
	public static PublicCloudType getTypeByPublicCloudGuestCloudName(String cloudName) {
		PublicCloudType result = null;
		switch (cloudName) {
			case "IBM Power Virtual Server" : result = IBM_POWER; break;
			case "IBM SoftLayer" : result = IBM_SOFTLAYER; break;
			case "IBM Cloud LinuxONE VS" : result = IBM_CLOUD_LINUXONE; break;			
			case "Microsoft Azure" : result = MS_AZURE; break;
			case "Amazon EC2" : result = AMAZON_EC2; break;
			case "Google Compute Engine Public Cloud" : result = GOOGLE_CLOUD; break;
			case "Oracle Compute Instance" : result = ORACLE_CLOUD; break;
			case "Alibaba Elastic Compute Service" : result = ALIBABA_CLOUD; break;
			case "Tencent Cloud Server Instance" : result = TENCENT_CLOUD; break;
			case "NEC Cloud IaaS Instance" : result = NEC_CLOUD; break;
			case "Fujitsu Cloud IaaS Instance" : result = FUJITSU_CLOUD; break;
			case "NTT Enterprise Cloud Server" : result = NTT_ECL; break;
			case "NTT IaaS Powered by VMware" : result = NTT_VMWARE; break;			
		}
		return result;
	}

	/**
	 * Built on the first call and cached afterwards. It holds names only, so constants sharing a
	 * name collapse: NEC_CLOUD and FUJITSU_CLOUD have the same name, so the 13 constants yield 12
	 * entries. The same HashSet is returned each time, so changes a caller makes show in later
	 * calls.
	 */
	public static Set<String> getNamesSet() {
		if (namesSet == null) {
			namesSet = new HashSet<>();
			for (PublicCloudType t : PublicCloudType.values()) {
				namesSet.add(t.getName());
			}
		}
		return namesSet;
	}
	
	// Should be specified x86 machine types
	public static Set<String> getNamesSetX86() {
		if (namesSetX86 == null) {
			// Filters by name rather than by constant, so any constant whose name equals
			// IBM_POWER's or IBM_CLOUD_LINUXONE's is removed too. The 11 remaining constants give
			// 10 distinct names.
			namesSetX86 = Arrays.stream(PublicCloudType.values()).filter(c -> !c.getName().equals(PublicCloudType.IBM_POWER.getName()) && !c.getName().equals(PublicCloudType.IBM_CLOUD_LINUXONE.getName()))
					.map(c -> c.getName()).collect(Collectors.toSet());
		}
		return namesSetX86;
	}
}
