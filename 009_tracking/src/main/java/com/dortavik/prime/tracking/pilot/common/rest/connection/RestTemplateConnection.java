/*
 * Sends an Event through a Spring RestTemplate and returns the deserialized response body. The
 * send method builds the headers, performs the exchange and routes each failure to one of three
 * handlers. Each handler in this class always throws a RestException, so a failed call never
 * returns normally. Client errors are tagged by HTTP status, server errors carry the response
 * body, and any other throwable becomes an internal error.
 */
package com.dortavik.prime.tracking.pilot.common.rest.connection;

import com.dortavik.prime.tracking.pilot.common.rest.dto.Event;
import com.dortavik.prime.tracking.pilot.common.rest.enums.ErrorType;
import com.dortavik.prime.tracking.pilot.common.rest.enums.ResponseStatus;
import com.dortavik.prime.tracking.pilot.common.rest.exception.RestException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

public class RestTemplateConnection implements Connection {

  private static final Logger log = LoggerFactory.getLogger(RestTemplateConnection.class);

  /**
   * Injected once through the public constructor and shared by every send call on this instance.
   */
  private RestTemplate restTemplate;

  /**
   * Being private, this constructor leaves the RestTemplate constructor as the only way for
   * outside code to create an instance.
   */
  private RestTemplateConnection() {
  }

  public RestTemplateConnection(RestTemplate restTemplate) {
    this.restTemplate = restTemplate;
  }

  @Override
  public <T> T send(Event<T> event) throws RestException {
    // Prepare http headers including custom http headers.
    HttpHeaders customHttpHeaders = new HttpHeaders();
    // A null or empty header map is skipped. Because set replaces any earlier value, each header
    // name ends up with one value.
    if (!CollectionUtils.isEmpty(event.getHttpHeaders())) {
      for (Map.Entry<String, String> entry : event.getHttpHeaders().entrySet()) {
        customHttpHeaders.set(entry.getKey(), entry.getValue());
      }
    }
    // The JSON default applies only when the caller supplied no Content-Type, so a caller's own
    // media type is kept.
    if (null == customHttpHeaders.getContentType()) {
      customHttpHeaders.setContentType(MediaType.APPLICATION_JSON);
    }
    try {
      // A type reference takes priority over the class, so generic bodies such as lists can be
      // read. The uriVariables fill the URL template placeholders. The project's HttpMethod is
      // mapped to Spring's by name, so the two names must match. A null method raises a
      // NullPointerException here, which the final catch reports as an internal error.
      ResponseEntity<T> response =
          null != event.getResponseTypeRef()
              ? restTemplate.exchange(
                  event.getUrl(), HttpMethod.valueOf(event.getHttpMethod().name()),
                  new HttpEntity(event.getPayload(), customHttpHeaders), event.getResponseTypeRef(), event.getUriVariables())
              : restTemplate.exchange(
                  event.getUrl(), HttpMethod.valueOf(event.getHttpMethod().name()),
                  new HttpEntity(event.getPayload(), customHttpHeaders), event.getResponseTypeClass(), event.getUriVariables());
      // May be null when the server returns no body.
      return response.getBody();
    } catch (HttpClientErrorException ex) {
      // Uses -1 when no status is available. That value falls through to the default branch of
      // handleClientError.
      int statusCodeValue = null != ex.getStatusCode() ? ex.getStatusCode().value() : -1;
      handleClientError(ex, ex.getResponseBodyAsString(), statusCodeValue);
    } catch (HttpServerErrorException ex) {
      handleServerError(ex, ex.getResponseBodyAsString());
    } catch (Throwable th) {
      handleInternalError(th);
    }
    // Reached only if a handler returns without throwing. The RestException that a handler throws
    // inside a catch block is not caught again by the later catch clauses.
    throw new RuntimeException("Request sending failed!");
  }

  @Override
  public void handleClientError(Throwable ex, String responseString, int statusCodeValue) {
    ResponseStatus microserviceRestResponseStatus = null;
    // Statuses 400, 401 and 404 get their own status. Every other client status, such as 403 or
    // -1, maps to the same exchange error as 400.
    switch (statusCodeValue) {
    case 400:
      microserviceRestResponseStatus = ResponseStatus.MICROSERVICE_EXCHANGE_ERROR;
      throw new RestException(microserviceRestResponseStatus, ErrorType.CLIENT, responseString, ex);
    case 401:
      microserviceRestResponseStatus = ResponseStatus.MICROSERVICE_AUTHORIZATION_ERROR;
      throw new RestException(microserviceRestResponseStatus, ErrorType.CLIENT, responseString, ex);
    case 404:
      microserviceRestResponseStatus = ResponseStatus.MICROSERVICE_RESOURCE_NOT_FOUND;
      throw new RestException(microserviceRestResponseStatus, ErrorType.CLIENT, responseString, ex);
    default:
      microserviceRestResponseStatus = ResponseStatus.MICROSERVICE_EXCHANGE_ERROR;
      throw new RestException(microserviceRestResponseStatus, ErrorType.CLIENT, responseString, ex);
    }
  }

  @Override
  public void handleServerError(Throwable ex, String responseString) {
    ResponseStatus microserviceRestResponseStatus = ResponseStatus.MICROSERVICE_INTERNAL_ERROR;
    throw new RestException(microserviceRestResponseStatus, ErrorType.SERVER, responseString, ex);
  }

  @Override
  public void handleInternalError(Throwable ex) {
    ResponseStatus microserviceRestResponseStatus = ResponseStatus.MICROSERVICE_INTERNAL_ERROR;
    // Uses the constructor without a response string, because no HTTP response exists for this
    // kind of failure.
    throw new RestException(microserviceRestResponseStatus, ErrorType.OTHERS, ex);
  }

}
