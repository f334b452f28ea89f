package com.ibm.license.mgmt.datacollector.util;

import com.ibm.license.mgmt.pdf.Copyright;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Operating system helpers of the data collector.
 */
public class OS {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** The operating systems the collector tells apart. */
	public enum Platform {
		windows, linux, other
	}

	private OS() {
	}

	/**
	 * @return the platform the program runs on, from the os.name system property
	 */
	public static Platform getOs() {
		// A missing property gives "", and so Platform.other. Locale.US keeps the lowercasing
		// independent of the default locale.
		String osName = System.getProperty("os.name", "").toLowerCase(Locale.US); //$NON-NLS-1$ //$NON-NLS-2$
		if (osName.contains("windows")) { //$NON-NLS-1$
			return Platform.windows;
		}
		if (osName.contains("linux")) { //$NON-NLS-1$
			return Platform.linux;
		}
		return Platform.other;
	}

	/**
	 * Copies a file byte by byte, replacing the destination.
	 */
	public static void copyFile(File source, File destination) throws IOException {
		// A missing source throws NoSuchFileException. The parent directory of the destination
		// must already exist.
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
