/*
 * Stand-in for the data object ServiceContent of VMware's vSphere Web Services SDK (com.vmware.vim25, not served): the server's about information and the references to its root folder and service managers.
 * Part of the plain vCenter stand-in that answers from an inventory file (see VimService).
 */
package com.vmware.vim25;

/**
 * Has five of the SDK's members; others, such as searchIndex, are absent here.
 */
public class ServiceContent {

	private AboutInfo about;

	private ManagedObjectReference rootFolder;

	private ManagedObjectReference propertyCollector;

	private ManagedObjectReference viewManager;

	private ManagedObjectReference sessionManager;

	public AboutInfo getAbout() {
		return about;
	}

	public void setAbout(AboutInfo about) {
		this.about = about;
	}

	public ManagedObjectReference getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(ManagedObjectReference rootFolder) {
		this.rootFolder = rootFolder;
	}

	public ManagedObjectReference getPropertyCollector() {
		return propertyCollector;
	}

	public void setPropertyCollector(ManagedObjectReference propertyCollector) {
		this.propertyCollector = propertyCollector;
	}

	public ManagedObjectReference getViewManager() {
		return viewManager;
	}

	public void setViewManager(ManagedObjectReference viewManager) {
		this.viewManager = viewManager;
	}

	public ManagedObjectReference getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(ManagedObjectReference sessionManager) {
		this.sessionManager = sessionManager;
	}
}
