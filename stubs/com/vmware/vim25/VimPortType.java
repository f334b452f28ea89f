/*
 * Stand-in for the port interface VimPortType of VMware's vSphere Web Services SDK (com.vmware.vim25,
 * not served), with the operations the VM manager connector calls and their SDK signatures (but
 * login, which returns nothing here). Part of the plain vCenter stand-in (see VimService).
 */
package com.vmware.vim25;

import java.util.List;

public interface VimPortType {

	ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	void login(ManagedObjectReference _this, String userName, String password, String locale)
			throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg;

	void logout(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container, List<String> type,
			boolean recursive) throws RuntimeFaultFaultMsg;

	void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	/**
	 * @return the first page of the objects found, null when none is found
	 */
	RetrieveResult retrievePropertiesEx(ManagedObjectReference _this, List<PropertyFilterSpec> specSet, RetrieveOptions options)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

	RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference _this, String token)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;
}
