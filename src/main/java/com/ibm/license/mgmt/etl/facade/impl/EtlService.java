package com.ibm.license.mgmt.etl.facade.impl;

import com.ibm.ilmt.common.util.constants.ILMTCoreImportFileNames;
import com.ibm.license.mgmt.bl.download.ScanFileDownloadBO;
import com.ibm.license.mgmt.dao.util.DBResourceManager;
import com.ibm.license.mgmt.etl.IEtlProcessor;
import com.ibm.license.mgmt.etl.facade.IEtlService;
import com.ibm.license.mgmt.etl.model.config.ETLconfigType;
import com.ibm.license.mgmt.etl.model.config.ParameterType;
import com.ibm.license.mgmt.etl.model.config.ProcessType;
import com.ibm.license.mgmt.etl.util.XMLParser;
import com.ibm.license.mgmt.util.InfoUnit;
import com.ibm.license.mgmt.util.UTIL;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.ETLException;
import com.ibm.license.mgmt.util.exceptions.EtlInitiateException;
import com.ibm.license.mgmt.util.exceptions.LmtException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.EtlRubySharedLoggingService;
import com.ibm.license.mgmt.util.logging.LT;

import common.logging.ILoggingService;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * This is the main class that acts as the Facade for the iLMT Extract-Transform-Load Service. The actual ETL Service is
 * fired up here, and invoked to provide all necessary processes that run the ETL 'Engine'. This Service Facade simply
 * allows clients to invoke all of the services/tasks to run the process and monitor the ETL progress; clients pass the
 * ETL configuration that defines all of the steps(tasks) and parameters needed.
 * 
 * 
 */
public class EtlService
  implements IEtlService
{
  public static final String COPYRIGHT = Copyright.COPYRIGHT;

  public static final String CLASSNAME = EtlService.class.getName();

  private static final String SERVER_XML = "server.xml";

  private static final String SERVER_XML_DATASOURCE = "dataSource";

  private static EtlService singleton = null;

  private static ILoggingService logger = null;

  /** to track if there is an ETL execution in progress. */
  private static volatile boolean etlInProgress = false;

  /** The etl steps that represent the processes needed to complete the ETL. */
  private ArrayList<IEtlProcessor> iEtlSteps = null;

  /** any errors that were encountered throughout the etl process. */
  private ArrayList<String> errors = null;

  private String currentTask = null;

  private DBResourceManager dbAccesses = null;

  /**
   * Reset to 0 when a run starts and increased only by notifyTaskComplete.
   */
  private volatile int tasksCompleteCount = 0;

  /**
   * Returns the singleton service, creating and initializing it on first use.
   */
  public static IEtlService getInstance()
  {
    final String METHOD = "static EtlService getInstance()";
    if (singleton == null)
    {
      synchronized (EtlService.class)
      {
        if (singleton == null)
        {
          try
          {

            singleton = new EtlService();

            // The static logger is used for tracing by the run methods, so it must be set before
            // any of them is called.
            logger = EtlRubySharedLoggingService.getInstance();

            // If initialization throws LmtException, singleton is cleared. This call then returns
            // null and the next call tries again.
            singleton.initialize();
          }
          catch (LmtException lmtE)
          {
            LT.error("Fatal error: caught exception initializing service",
                     lmtE);
            singleton = null;
          }

        }
      }
    }

    LT.enterExit(CLASSNAME, "static EtlService getInstance()");
    return singleton;
  }

  /**
   * Resets the given instance (or the singleton when null) and initializes it again.
   * 
   */
  protected static EtlService resetInstance(EtlService anInstance)
  {
    // Works on the given instance, or the singleton when null, but never stores anInstance as the
    // singleton. Returns null if reinitialization fails.
    EtlService it = anInstance;

    try
    {
      if (it == null)
      {
        it = (EtlService) EtlService.getInstance();
      }

      etlInProgress = false;
      it.iEtlSteps = new ArrayList<IEtlProcessor>();
      it.errors = new ArrayList<String>();
      it.currentTask = null;

      it.dbAccesses = null;
      it.tasksCompleteCount = 0;

      // overwrite the static service so we know it's using the right one
      logger = it.getLoggingService();

      it.initialize();
    }
    catch (LmtException lmtE)
    {
      LT.error("Fatal error: caught exception initializing service", lmtE);
      it = null;
    }

    return it;
  }

  /**
   * Clears run state, registers data sources and creates scan directories. A failure reading
   * server.xml propagates as LmtException.
   */
  private void initialize() throws LmtException
  {
    final String METHOD = "initialize()";
    LT.enter(CLASSNAME, METHOD);

    // etlInProgress is static, so initializing any instance clears the flag for every instance.
    etlInProgress = false;
    this.iEtlSteps = new ArrayList<IEtlProcessor>();
    this.errors = new ArrayList<String>();
    this.currentTask = null;

    this.dbAccesses = null;
    this.tasksCompleteCount = 0;

    // register the data sources defined in server.xml
    accessDataSourcesFromServerXml();

    // Create scans directories
    createScansDirectories();

    LT.exit(CLASSNAME, METHOD);
  }

  // read data sources from server.xml and register a pooler for each
  @SuppressWarnings( { "rawtypes", "unchecked" })
  private void accessDataSourcesFromServerXml() throws LmtException
  {
    final String METHOD = "accessDataSourcesFromServerXml";
    // server.xml is resolved against the working directory. If it is absent or unreadable, no
    // pooler is registered and dbAccesses stays null, so the getConnection methods need at least
    // one registered data source.
    File wasConfig = new File(SERVER_XML);

    if (!wasConfig.exists() || !wasConfig.canRead())
    {
      return;
    }

    XMLParser serverXML = new XMLParser(SERVER_XML);
    try
    {
      serverXML.parse();

      ArrayList<InfoUnit> parts = serverXML.getDocElements();
      // An empty document throws IndexOutOfBoundsException, which the catch below reports as
      // LmtException.
      InfoUnit srvXML = parts.get(0);
      if (srvXML != null)
      {
        ArrayList<InfoUnit> srvXNodes = srvXML.getChildren();
        if (srvXNodes == null)
        {
          // A root without children is treated as a read error, so it also ends as LmtException.
          throw new Exception();
        }

        for (int i = 0; (i < srvXNodes.size()); i++)
        {
          InfoUnit node = (InfoUnit) srvXNodes.get(i);
          // Only direct children of the root named dataSource that carry a jndiName attribute are
          // registered. Every one goes to the same DBResourceManager.
          if (node.name != null && SERVER_XML_DATASOURCE.equals(node.name))
          {
            if (node.hasAttribute("jndiName"))
            {
              String addName = node.getAttribute("jndiName").getStringValue();
              this.dbAccesses = DBResourceManager.getInstance();
              this.dbAccesses.registerPooler(addName);
            }
          }
        }
      }

    }
    catch (Exception any)
    {
      String msg = "Caught exception reading " + SERVER_XML
        + ". Cannot access database connections from the " + SERVER_XML
        + ". Error: " + any.getLocalizedMessage();
      LT.error(CLASSNAME + "::" + METHOD + " Caught: " + msg, any);
      throw new LmtException(msg);
    }
  }

  /**
   * @see com.ibm.license.mgmt.etl.facade.IEtlService#initAndRunEtlSteps(com.ibm.license.mgmt.etl.model.config.ETLconfigType)
   */
  @Override
  public void initAndRunEtlSteps(ETLconfigType etlConfig)
    throws EtlInitiateException, ETLException
  {
    final String METHOD = "initAndRunEtlSteps";
    logger.trace("ENTER::" + CLASSNAME + "::" + METHOD);

    // check that we are not locked to another etl process running at the same
    // time.
    if (etlInProgress)
    {
      // A second concurrent call returns quietly instead of throwing; callers see this only
      // through isEtlInProgress.
      String msg = "ETL service was invoked, but there is already an ETL execution in progress.";
      LT.trace(METHOD, CLASSNAME, msg);
      return;
    }
    else
    {
      // Replaces the step list and clears the errors of the previous run.
      initiateEtl(etlConfig);
    }

    // Re-checks the flag and throws ETLException if another run started after the check above.
    processIEtlSteps();

    logger.trace("ENTER::" + CLASSNAME + "::" + METHOD);
  }

  /**
   * Responsible for creating all the process Steps(tasks) that need to run and prepare them to be run by assembling all
   * the information needed to execute them, including the process instance information and any parameters for these
   * process steps.
   */
  @SuppressWarnings("unchecked")
  private void initiateEtl(ETLconfigType etlConfig) throws EtlInitiateException
  {
    final String METHOD = "initiateEtl()";
    logger.trace("ENTER::" + CLASSNAME + "::" + METHOD);

    iEtlSteps.clear();
    this.errors.clear();
    this.currentTask = null;

    ArrayList<ProcessType> processes = (ArrayList<ProcessType>) etlConfig.getProcessSteps().getProcess();
    if (processes != null)
    {
      for (ProcessType step: processes)
      {
        // The first class that cannot be created or configured aborts initiation, leaving the
        // steps added so far. A class that is not an IEtlProcessor is only recorded in errors and
        // skipped.
        addProcessStep(step);
      }
    }

    logger.trace("EXIT::" + CLASSNAME + "::" + METHOD);
  }

  @SuppressWarnings( { "unchecked", "rawtypes" })
  private boolean addProcessStep(ProcessType aProcess)
    throws EtlInitiateException
  {
    final String METHOD = "addProcessStep";
    boolean addedOkay = false;

    String cName = aProcess.getClassname();
    boolean enabled = aProcess.isEnable();
    String id = aProcess.getId();

    Object processInstance = null;
    logger.debug("initializing configuration for " + cName);
    try
    {
      Class theProcessorClass = Class.forName(cName);
      // The class needs an accessible no-argument constructor. Any failure here becomes
      // EtlInitiateException.
      processInstance = theProcessorClass.newInstance();
      logger.debug("successfully created instance of " + cName);
    }
    catch (Exception e)
    {
      LT.error("Exception catch in addProcessStep in ETL Service: ", e);
      String msg = CLASSNAME + "::" + METHOD
        + " Could not create instance for step class '" + cName + "': "
        + e.getLocalizedMessage();
      logger.error(msg);
      this.errors.add(msg);
      throw new EtlInitiateException(msg);
    }

    try
    {
      // make this service and the configured parameters available to the
      // processor
      if (processInstance instanceof IEtlProcessor)
      {
        IEtlProcessor theProcessor = (IEtlProcessor) processInstance;
        // Each processor gets a reference to this service, so it can reach notifyTaskComplete and
        // getConnection.
        theProcessor.setService(this);
        theProcessor.enable(enabled);
        theProcessor.setProcessStepName(id);

        // Hashtable rejects null values, so a parameter with a name but no value throws here and
        // ends in the catch below. For duplicate names, the last value wins.
        Hashtable<String, String> processorParms = new Hashtable<String, String>();
        ArrayList<ParameterType> parameters = (ArrayList<ParameterType>) aProcess
          .getParameters().getParameter();
        if (parameters != null)
        {
          for (ParameterType param: parameters)
          {
            if (UTIL.notNull(param.getName()))
            {
              processorParms.put(param.getName(), param.getValue());
            }
          }
        }

        theProcessor.setParameters(processorParms);
        this.iEtlSteps.add(theProcessor);
        addedOkay = true;
      }
      else
      {
        // A wrong class name is recorded as an error but does not stop the other steps from being
        // added.
        String msg = "Invalid configuration -- processor classname " + cName
          + " is not a valid processor!";
        this.errors.add(msg);
        logger.debug(msg);
      }
      
      return addedOkay;
    }
    catch (Exception classInitializationException)
    {
      LT.error("Exception catch in addProcessStep in ETL Service: ",
               classInitializationException);
      String msg = CLASSNAME + "::" + METHOD
        + " Error ocured when creating step for definiton '" + cName + "': "
        + classInitializationException.getLocalizedMessage();
      logger.error(msg);
      this.errors.add(msg);
      throw new EtlInitiateException(msg);
    }
  }

  /**
   * Perform the work of an ETL by processing each of the Iprocessor steps assigned to the ETL. And in order as they
   * appear in the defined ETL Collection.
   */
  private void processIEtlSteps() throws ETLException
  {
    final String METHOD = "run";
    logger.debug("Enter: " + CLASSNAME + "::" + METHOD);

    // check that we are not locked to another etl process running at the same
    // time.
    if (etlInProgress)
    {
      String msg = "There is already an ETL execution in progress....";
      throw new ETLException(msg);
    }
    else
    {
      this.tasksCompleteCount = 0;
      // The flag is set before the loop and cleared in finally, so it drops even when a step
      // fails.
      etlInProgress = true;

    }

    try
    {
      // Steps run one after another in configuration order. process() is called on every step, and
      // the enabled state is not checked here.
      for (IEtlProcessor step: iEtlSteps)
      {
        // currentTask is not cleared after the run, so it keeps the last step started.
        currentTask = step.getProcessStepName();
        // The first exception stops the remaining steps.
        step.process();
      }
    }
    catch (LmtException e)
    {
      LT.error("LmtException catch in ETL Service: ", e);
      String msg = "ERROR: " + e.getLocalizedMessage();
      StringWriter errWriter = new StringWriter();
      e.printStackTrace(new PrintWriter(errWriter));
      String stackTrace = errWriter.toString();
      // Stored traces are capped at 3000 characters plus "...". A 5000-character trace is kept as
      // 3003 characters.
      if (stackTrace != null && stackTrace.length() > 3000)
      {
        stackTrace = stackTrace.substring(0, 3000) + "...";
      }
      this.errors.add("\nMESSAGE: " + e.getLocalizedMessage() + "\nSTACKTRACE: "
        + stackTrace);
      logger.error(e.getLocalizedMessage());
      throw new ETLException(msg, e);
    }
    catch (Exception any)
    {
      LT.error("Exception catch in ETL Service: ", any);
      String msg = "ERROR: " + any.getLocalizedMessage();
      StringWriter errWriter = new StringWriter();
      any.printStackTrace(new PrintWriter(errWriter));
      String stackTrace = errWriter.toString();
      if (stackTrace != null && stackTrace.length() > 3000)
      {
        stackTrace = stackTrace.substring(0, 3000) + "...";
      }
      this.errors.add("\nERROR MESSAGE: " + any.getLocalizedMessage()
        + "\nSTACKTRACE: " + stackTrace);
      logger.error(any.getLocalizedMessage());
      throw new ETLException(msg, any);
    }
    finally
    {
      etlInProgress = false;
    }

    logger.debug("Exit: " + CLASSNAME + "::" + METHOD);
  }

  @Override
  public int getTasksCount()
  {
    return iEtlSteps.size();
  }

  /**
   * Used by notifyTaskComplete to tell when every enabled step has reported completion.
   */
  public int getEnabledTasksCount()
  {
    int count = 0;

    for (IEtlProcessor step: iEtlSteps)
    {
      if (step.isEnabled())
        count += 1;
    }
    
    return count;
  }

  @Override
  public int getTasksCompleted()
  {
    return this.tasksCompleteCount;
  }

  @Override
  public List<String> getAllTaskNames()
  {
    ArrayList<String> allNames = new ArrayList<String>();

    for (IEtlProcessor step: iEtlSteps)
    {
      allNames.add(step.getProcessStepName());
    }

    return allNames;
  }

  private IEtlProcessor getProcessor(String id)
  {
    for (IEtlProcessor step: iEtlSteps)
    {
      // Names compare case-insensitively and the first match wins when ids repeat. A step with a
      // null name throws NullPointerException here.
      if (step.getProcessStepName().equalsIgnoreCase(id))
        return step;
    }

    return null;
  }

  @Override
  public void enableProcess(String identifier, boolean enable)
  {
    IEtlProcessor proc = getProcessor(identifier);
    if (proc != null)
    {
      if (proc.isEnabled() != enable)
      {
        proc.enable(enable);
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.license.mgmt.etl.facade.IEtlService#enableProcess(java.lang.String)
   */
  @Override
  public void enableProcess(String identifier)
  {
    enableProcess(identifier, true);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.license.mgmt.etl.facade.IEtlService#disableProcess(java.lang.String)
   */
  @Override
  public void disableProcess(String identifier)
  {
    enableProcess(identifier, false);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.license.mgmt.etl.facade.IEtlService#runProcessByName(java.lang.String)
   */
  @Override
  public void runProcessByName(String identifier) throws LmtException
  {
    // check that we are not locked to another etl process running at the same
    // time.
    if (etlInProgress)
    {
      throw new LmtException(
        "cannot start a process step while import is in progress");
    }

    IEtlProcessor proc = getProcessor(identifier);

    if (proc != null)
    {
      logger.debug("starting task " + identifier);

      etlInProgress = true;
      // The counter is reset so the loop below waits for one notification from this step.
      tasksCompleteCount = 0;
      try
      {
        proc.process();
        // wait until the task reports completion
        while (tasksCompleteCount != 1)
        {
          try
          {
            Thread.sleep(500);
          }
          catch (Exception ie)
          {
            break;
          }
        }
      }
      finally
      {
        // The flag is cleared even when process() throws.
        etlInProgress = false;
      }
    }
    else
    {
      throw new LmtException("Process " + identifier + " was not run.");
    }
  }
  
  /**
   * Invoked whenever a task completes running
   */
  @Override
  public void notifyTaskComplete(IEtlProcessor task) {
    tasksCompleteCount = tasksCompleteCount + 1;
    logger.debug("service notified that task " + task.getProcessStepName() + " has completed");
    
    // Reaching the enabled-step count is only logged and triggers nothing else.
    if (this.getEnabledTasksCount() == tasksCompleteCount) {
      logger.debug("all enabled task steps have completed");
    }
  }

  @Override
  public Connection getConnection(String name) throws TransactionException
  {
    // dbAccesses is null when server.xml registered no data source.
    return this.dbAccesses.getConnection(name);
  }

  @Override
  public Connection getConnection() throws TransactionException
  {
    return this.dbAccesses.getConnection();
  }

  /** Returns the logging service used by the ETL. */
  @Override
  public ILoggingService getLoggingService()
  {
    return logger;
  }

  /** Sets the logging service used by the ETL. */
  public static void setLoggingService(ILoggingService ls)
  {
    // logger is static, so this changes logging for every instance.
    logger = ls;
  }

  /**
   * Returns list of errors
   */
  @Override
  public List<String> getErrors()
  {
    // Returns the live list, which the next run clears.
    return this.errors;
  }

  @Override
  public boolean isEtlInProgress()
  {
    return etlInProgress;
  }

  private void createScansDirectories() {
    File dir = null;
    // Missing directories are created with their parents, and existing ones are left as they are.
    dir = new File(ScanFileDownloadBO.getScanArchivesPath());
    if (!dir.exists()) {
      dir.mkdirs();
    }
    dir = new File(ILMTCoreImportFileNames.VM_MANAGERS_SCAN_FILES_PATH);
    if (!dir.exists()) {
      dir.mkdirs();
    }
  }
  
  @Override
  public String getCurrentTask() {
    // Holds the step running now, or the last step started.
    return this.currentTask;
  }
  
}
