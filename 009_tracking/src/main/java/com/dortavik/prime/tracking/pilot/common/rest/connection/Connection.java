/*
 * Declares the contract for sending an Event and returning its typed response body, plus three
 * hooks that turn client, server and internal failures into a RestException.
 */
package com.dortavik.prime.tracking.pilot.common.rest.connection;

import com.dortavik.prime.tracking.pilot.common.rest.dto.Event;
import com.dortavik.prime.tracking.pilot.common.rest.exception.RestException;

public interface Connection {

  public <T> T send(Event<T> event) throws RestException;

  public void handleClientError(Throwable ex, String responseString, int statusCodeValue) throws RestException;

  public void handleServerError(Throwable ex, String responseString) throws RestException;

  public void handleInternalError(Throwable ex) throws RestException;

}
