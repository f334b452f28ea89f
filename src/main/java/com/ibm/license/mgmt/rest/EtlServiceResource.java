/*
 * Exposes the ETL run and its progress over REST under /etl, using the single service handle
 * obtained from EtlServiceFactory. A POST to /launch binds an XML body to ETLconfigType and runs
 * the ETL steps through the service. Any failure is appended to the service's error list rather
 * than rethrown, and the reply is then built by getImportStatus. The String overload parses the
 * XML itself and then delegates to the POST method. getImportStatus reads the service's running
 * flag, task counts, task names and errors; any recorded error turns the reply into a 500.
 */
package com.ibm.license.mgmt.rest;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.etl.facade.EtlServiceFactory;
import com.ibm.license.mgmt.etl.facade.IEtlService;
import com.ibm.license.mgmt.etl.model.config.ETLconfigType;
import com.ibm.license.mgmt.util.exceptions.ETLException;
import com.ibm.license.mgmt.util.exceptions.EtlInitiateException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@Path("/etl")
public class EtlServiceResource {

  /**
   * JSON keys of the status object built in getImportStatus; note that two of them contain spaces,
   * which clients must quote.
   */
  private static final String IS_RUNNING = "isRunning";

  private static final String COMPLETED_TASKS_COUNT = "completed";

  private static final String TOTAL_TASKS_COUNT = "count";

  private static final String REGISTERED_TASKS = "registered tasks";

  private static final String ERRORS_ENCOUNTERED = "Errors Encountered";

  /**
   * Method executed for <em>HTTP GET</em> requests sent to the <b>start ETL</b>
   * method.<br>
   * 
   * @return <b>normal response code:</b> 200 (OK), <em>JSON</em> (a message
   *         telling that only POST is available)
   */

  @GET
  @Path("/launch")
  @Produces("application/json")
  public Response getStartEtlService() {
    // GET on /launch starts nothing and always answers 200 with this message.
    JSONObject jo = new JSONObject();
    jo.put("isAvailable", "GET method is currently not available. Please use POST.");
    Response response = Response.ok(jo).build();
    return response;

  }

  /**
   * Method executed for <em>HTTP POST</em> requests sent to the <b>start ETL</b>
   * method.<br>
   * 
   * @return the ETL status, see {@link #getImportStatus()}
   */
  @POST
  @Path("/launch")
  @Produces("application/json")
  @Consumes("application/xml")

  public Response postStartEtlService(JAXBElement<ETLconfigType> etlConfig) {
    // When no service can be obtained, nothing runs and only a log entry is made; getImportStatus
    // then reports the failure on its own.
    IEtlService service = EtlServiceFactory.getEtlService();
    if (service == null) {
      LT.error("Could not instantiate the import service");
    } else {
      // Each catch records a prefixed message in the service's error list, which getImportStatus
      // reads to choose between 200 and 500.
      try {
        service.initAndRunEtlSteps(etlConfig.getValue());
      } catch (EtlInitiateException e) {
        service.getErrors().add("ETL Service initialization error :" + e.getMessage());
        LT.error("ETL initialization error", e);
      } catch (ETLException e) {
        service.getErrors().add("ETL Service execution error :" + e.getMessage());
        LT.error("ETL execution error", e);
      } catch (Exception e) {
        // This branch also catches a runtime failure from a null etlConfig, such as after a parse
        // error in the String overload, so that case surfaces as an unexpected error.
        service.getErrors().add("Unexpected ETL Service error :" + e.getMessage());
        LT.error("Unexpected ETL Service error", e);
      }

    }
    // return the status
    return getImportStatus();

  }

  /**
   * Parses the XML ETL configuration and starts the ETL with it.
   */
  public Response postStartEtlService(String config) {
    JAXBElement<ETLconfigType> etlConfig = null;
    try {
      JAXBContext jc = JAXBContext.newInstance(ETLconfigType.class);
      Unmarshaller unmarshaller = jc.createUnmarshaller();
      // external entities and DTDs are not resolved
      XMLInputFactory xif = XMLInputFactory.newFactory();
      xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      // Unmarshalling through this stream reader, instead of the raw string, is what makes the two
      // factory settings above apply to the parse.
      XMLStreamReader source = xif.createXMLStreamReader(new StringReader(config));
      etlConfig = unmarshaller.unmarshal(source, ETLconfigType.class);
    } catch (JAXBException | XMLStreamException e) {
      // The parse error is only logged; etlConfig stays null and is still passed on, so the
      // failure is reported through the status reply.
      LT.error("ETL config parsing error", e);
    }
    return postStartEtlService(etlConfig);
  }

  @Path("/status")
  @GET
  @Produces("application/json")
  public Response getImportStatus() {

    // With no service, all counters are reported as zero and a single error is added, so the reply
    // below becomes a 500.
    IEtlService srv = EtlServiceFactory.getEtlService();

    JSONObject jo = new JSONObject();
    List<String> tasks = new ArrayList<String>();
    List<String> errors = new ArrayList<String>();
    if (srv == null) {
      jo.put(IS_RUNNING, false);
      jo.put(COMPLETED_TASKS_COUNT, 0);
      jo.put(TOTAL_TASKS_COUNT, 0);
      errors.add("Error: could not instantiate the ETL import service");
    } else {
      jo.put(IS_RUNNING, srv.isEtlInProgress());
      jo.put(COMPLETED_TASKS_COUNT, srv.getTasksCompleted());
      jo.put(TOTAL_TASKS_COUNT, srv.getTasksCount());
      // The service's lists replace the empty defaults; errors added through getErrors() in
      // postStartEtlService are read back here.
      tasks = srv.getAllTaskNames();
      errors = srv.getErrors();
    }
    JSONArray taskNames = new JSONArray();
    for (String task : tasks) {
      taskNames.add(task);
    }
    jo.put(REGISTERED_TASKS, taskNames);
    Response response;
    // The first array entry is a header naming the failed step, followed by the recorded errors.
    // For example, errors ["X"] and current task "load" give the entries "\nLMT ETL failed on
    // step: load" and "X".
    if (errors.size() > 0) {
      JSONArray errs = new JSONArray();
      if (srv == null) {
        errs.add("\nLMT ETL failed");
      } else {
        errs.add("\nLMT ETL failed on step: " + srv.getCurrentTask());
      }
      for (String err : errors) {
        errs.add(err);
      }
      // The errors are stored as the array's text via toString(), not as a nested JSON array like
      // "registered tasks".
      jo.put(ERRORS_ENCOUNTERED, errs.toString());
      response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(jo).build();
    } else {
      response = Response.ok(jo).build();
    }
    return response;

  }

}
