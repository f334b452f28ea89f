/*
 * Turns any WebApplicationException handed to this mapper into an HTTP 400 reply whose body is an
 * empty JSON object, so the exception's own status and message never reach the client.
 */
package com.ibm.license.mgmt.rest;

import com.ibm.json.java.JSONObject;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps web application exceptions to an empty JSON response with status 400.
 */
@Provider
public class CustomMapper implements ExceptionMapper<WebApplicationException> {

  @Override
  public Response toResponse(WebApplicationException exception) {
    JSONObject jo = new JSONObject();
    Response ret = Response.status(400).entity(jo).type(MediaType.APPLICATION_JSON_TYPE).build();
    return ret;
  }

}
