package com.ibm.license.mgmt.etl.facade;

import com.ibm.license.mgmt.etl.IEtlProcessor;
import com.ibm.license.mgmt.etl.model.config.ETLconfigType;
import com.ibm.license.mgmt.util.exceptions.ETLException;
import com.ibm.license.mgmt.util.exceptions.EtlInitiateException;
import com.ibm.license.mgmt.util.exceptions.LmtException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;

import common.logging.ILoggingService;

import java.sql.Connection;
import java.util.List;

/** 
 *  Public interface to the the Etl Engine. 
 *
 */
public interface IEtlService
{
  /**
   * 
   * Based on configuration, create an processor step for each class in the configuration. 
   * with configuration parameters supplied. Add all the steps to the collection of all processor steps.
   * Then processes all processor steps. 
   */
  public void initAndRunEtlSteps(ETLconfigType config) 
    throws EtlInitiateException, ETLException;
  
  /**
   *  Get any errors of the ETL process. 
   */
  public List<String> getErrors();

  /**
   * In EtlService, names match step ids case-insensitively and unknown names are ignored.
   */
  public void enableProcess(String name, boolean enable);

  public void enableProcess(String name);
  
  public void disableProcess(String name);
  
  /**
   * Fails when an ETL run is in progress or no step has the given name.
   */
  public void runProcessByName(String name) throws LmtException;
 
  public ILoggingService getLoggingService();
  
  /**
   * Counts every configured step, enabled or not. getTasksCompleted counts only completion
   * notifications.
   */
  public int getTasksCount();
  
  public int getTasksCompleted();
  
  public List<String> getAllTaskNames();

  public boolean isEtlInProgress();
  
  /**
   * Steps call this when they finish. It drives getTasksCompleted and the wait in
   * runProcessByName.
   */
  public void notifyTaskComplete(IEtlProcessor completedTask);
  
  /**
   * Connections come from the poolers registered from server.xml.
   */
  public Connection getConnection(String jdbcUrl) throws TransactionException;
  
  public Connection getConnection() throws TransactionException;
  
  public String getCurrentTask();

}
