package com.ibm.license.mgmt.vmmanager.resources;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Makes the resources folder of the collector's home directory a source of resources: files put
 * there (message bundles, configuration files) are found by lookups through the thread's context
 * class loader before those packed with the program. Threads started later inherit it.
 */
public class ResourceManager {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = ResourceManager.class.getName();

	private ResourceManager() {
	}

	/**
	 * @param resourcesDirPath the resources folder, ending with the file separator
	 */
	public static void initialize(String resourcesDirPath) {
		File folder = new File(resourcesDirPath);
		// Without the folder the context class loader stays as it was.
		if (!folder.isDirectory()) {
			LT.info(CLASS_NAME, "initialize", "No resources folder at " + folder.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		try {
			URL url = folder.toURI().toURL();
			Thread current = Thread.currentThread();
			// Without a context class loader on the thread, this class's own loader becomes the
			// parent, so the packed resources are still found.
			ClassLoader parent = current.getContextClassLoader() != null ? current.getContextClassLoader()
					: ResourceManager.class.getClassLoader();
			// Only this thread and threads it starts afterwards get the new loader; threads
			// already running keep theirs.
			current.setContextClassLoader(new ResourcesClassLoader(url, parent));
			LT.debug(CLASS_NAME, "initialize", "Resources are read first from " + url); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (MalformedURLException e) {
			LT.error(CLASS_NAME, "initialize", e); //$NON-NLS-1$
		}
	}

	/**
	 * Looks up resources in the folder first, then through the parent.
	 */
	private static class ResourcesClassLoader extends URLClassLoader {

		ResourcesClassLoader(URL folder, ClassLoader parent) {
			super(new URL[] { folder }, parent);
		}

		@Override
		public URL getResource(String name) {
			// A URLClassLoader asks its parent first, which would hide the files in the folder;
			// here the folder is searched first.
			URL url = findResource(name);
			return url != null ? url : super.getResource(name);
		}
	}
}
