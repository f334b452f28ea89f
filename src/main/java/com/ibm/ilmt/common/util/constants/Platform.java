package com.ibm.ilmt.common.util.constants;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Platforms of the nodes (ibm.node.platform), that is the processor architecture the capacity scan reports
 * as OsArch.
 */
public final class Platform {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** the architecture names of x86 processors, as operating systems report them (Solaris x86: i86pc) */
	private static final String[] X86_ARCHITECTURES = { "x86", "x86_64", "x86-64", "x64", "i386", "i486", "i586",
			"i686", "i86pc", "amd64" };

	/** the x86 platforms in lower and upper case, quoted for an SQL IN list */
	private static final String X86_PLATFORMS_COMMA_DELIMITED;

	static {
		// LinkedHashSet keeps the declared order and drops duplicates, giving
		// "'x86','X86','x86_64','X86_64',...".
		Set<String> names = new LinkedHashSet<String>();
		for (String arch : X86_ARCHITECTURES) {
			names.add(arch);
			// Locale.US keeps the upper case independent of the default locale (e.g. "i686" is
			// always "I686"). Mixed-case names such as "Amd64" are not in the list.
			names.add(arch.toUpperCase(Locale.US));
		}
		X86_PLATFORMS_COMMA_DELIMITED = names.stream().map(name -> "'" + name + "'").collect(Collectors.joining(","));
	}

	private Platform() {
	}

	/**
	 * @return the x86 platform names, each in single quotes, separated by commas (for "platform in ( ... )")
	 */
	public static String getX86PlatformsCommaDellimited() {
		return X86_PLATFORMS_COMMA_DELIMITED;
	}
}
