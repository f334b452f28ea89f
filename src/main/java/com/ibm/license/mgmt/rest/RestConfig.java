/*
 * Declares to the JAX-RS runtime which classes make up this REST application: the root resource
 * classes plus CustomMapper as an exception provider. The runtime creates instances of the listed
 * classes itself, and by JAX-RS default a root resource gets a new instance per request. Because
 * of this, per-request fields such as injected @Context members are not shared between calls.
 */
package com.ibm.license.mgmt.rest;

import com.ibm.license.mgmt.rest.config.ConfigContainerResource;
import com.ibm.license.mgmt.rest.dashboard.BundlingStatusContainerResource;
import com.ibm.license.mgmt.rest.dashboard.ClientHealthStatusContainerResource;
import com.ibm.license.mgmt.rest.dashboard.LicenseUtilizationContainerResource;
import com.ibm.license.mgmt.rest.pvutableimportstatus.PvuTableImportStatusContainerResource;
import com.ibm.license.mgmt.rest.report.resources.AbstractNodeReportContainerResource;
import com.ibm.license.mgmt.rest.report.resources.PVUComputersReportContainerResource;
import com.ibm.license.mgmt.rest.report.resources.PVUFullNodeReportContainerResource;
import com.ibm.license.mgmt.rest.report.resources.PVUReportContainerResource;
import com.ibm.license.mgmt.rest.report.resources.PVUSubNodeReportContainerResource;
import com.ibm.license.mgmt.rest.report.resources.RVUComputersReportContainerResource;
import com.ibm.license.mgmt.rest.report.resources.RVUFullNodeReportContainerResource;
import com.ibm.license.mgmt.rest.report.resources.RVUSubNodeReportContainerResource;
import com.ibm.license.mgmt.rest.report.resources.VPCSubNodeReportContainerResource;
import com.ibm.license.mgmt.rest.slmtag.SlmTagExportHistoryContainerResource;
import com.ibm.license.mgmt.rest.softwareinventory.SwInvContainerResource;
import com.ibm.license.mgmt.rest.swinstances.SoftwareInstanceContainerResource;
import com.ibm.license.mgmt.rest.vmmanagers.VMManagersContainerResource;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * LMT REST service config, the classes must be added here in order for them to
 * be visible
 */

public class RestConfig extends Application {

  @Override
  public Set<Class<?>> getClasses() {
    // A new set is built on every call, so each caller gets its own copy. Order does not matter,
    // and a class added twice counts once.
    final Set<Class<?>> classes = new HashSet<Class<?>>();

    classes.add(ConfigContainerResource.class);
    // Registering the mapper here makes it apply to WebApplicationExceptions thrown by the
    // resources of this application, answering them with an empty JSON 400.
    classes.add(CustomMapper.class);
    classes.add(EtlServiceResource.class);
    classes.add(LicenseUtilizationContainerResource.class);
    classes.add(BundlingStatusContainerResource.class);
    classes.add(ClientHealthStatusContainerResource.class);
    classes.add(PvuTableImportStatusContainerResource.class);
    classes.add(PVUReportContainerResource.class);
    classes.add(PVUComputersReportContainerResource.class);
    classes.add(PVUFullNodeReportContainerResource.class);
    classes.add(PVUSubNodeReportContainerResource.class);
    classes.add(RVUComputersReportContainerResource.class);
    classes.add(RVUFullNodeReportContainerResource.class);
    classes.add(RVUSubNodeReportContainerResource.class);
    classes.add(VPCSubNodeReportContainerResource.class);
    classes.add(AbstractNodeReportContainerResource.class);
    classes.add(SwInvContainerResource.class);
    classes.add(SlmTagExportHistoryContainerResource.class);
    classes.add(VMManagersContainerResource.class);
    classes.add(SoftwareInstanceContainerResource.class);

    return classes;
  }
}
