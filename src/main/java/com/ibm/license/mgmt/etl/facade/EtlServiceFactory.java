/*
 * Returns the shared EtlService singleton through its IEtlService interface.
 */
package com.ibm.license.mgmt.etl.facade;

import com.ibm.license.mgmt.etl.facade.impl.EtlService;

public class EtlServiceFactory
{
  public static IEtlService getEtlService()
  {
    return EtlService.getInstance();
  }

}
