/*
 * Performs one HTTP call for each Request. execute checks the required fields and fills in
 * defaults; any then resolves the URL from the registered endpoints, builds the headers and hands
 * an Event to the Connection. init must run first: it takes the endpoint map, ObjectMapper, token
 * fetcher and connection from a RestClientSource and keeps them for all later calls. After an
 * authorization error, any refreshes the token and retries once. execute then either wraps the
 * final RestException in a RestAgentException or returns null, depending on failFast.
 */
package com.dortavik.prime.tracking.pilot.common.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.pilot.common.rest.connection.Connection;
import com.dortavik.prime.tracking.pilot.common.rest.connection.RestTemplateConnection;
import com.dortavik.prime.tracking.pilot.common.rest.dto.Event;
import com.dortavik.prime.tracking.pilot.common.rest.dto.HttpEntity;
import com.dortavik.prime.tracking.pilot.common.rest.dto.Request;
import com.dortavik.prime.tracking.pilot.common.rest.dto.RestClientEndpointInfo;
import com.dortavik.prime.tracking.pilot.common.rest.dto.RestClientSource;
import com.dortavik.prime.tracking.pilot.common.rest.enums.ErrorType;
import com.dortavik.prime.tracking.pilot.common.rest.enums.ResponseStatus;
import com.dortavik.prime.tracking.pilot.common.rest.exception.RestAgentException;
import com.dortavik.prime.tracking.pilot.common.rest.exception.RestException;
import com.dortavik.prime.tracking.pilot.common.rest.interfaces.RestClientTokenFetcher;
import com.dortavik.prime.tracking.pilot.common.rest.interfaces.ServiceResponse;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;
import org.springframework.util.StringUtils;

class RestClient {

  private static final Logger log = LoggerFactory.getLogger(RestClient.class);

  private RestClientTokenFetcher restClientTokenFetcher;
  /**
   * Keyed by host key. If this map is null or empty, each host key is used as the literal base
   * URL.
   */
  private Map<String, RestClientEndpointInfo> endpointInfoMap;
  private Connection connection;
  private ObjectMapper objectMapper;

  void init(RestClientSource restClientSource) {
    // A supplied Connection takes precedence over the RestTemplate, as the assignment below shows,
    // so only one of the two is needed.
    if (null == restClientSource.getRestTemplate() && null == restClientSource.getConnection()) {
      throw new RuntimeException("RestTemplate and Connection both not provided");
    }
    if (null == restClientSource.getObjectMapper()) {
      throw new RuntimeException("Object mapper not provided");
    }
    if (null == restClientSource.getTokenFetcher()) {
      log.warn("Token fetcher not provided for RestClient. Will use default (null) for token " +
          "values");
    }
    this.objectMapper = restClientSource.getObjectMapper();
    this.endpointInfoMap = restClientSource.getEndpointInfoMap();
    this.restClientTokenFetcher =
        null == restClientSource.getTokenFetcher() ?
            new RestClientTokenFetcher() {
              @Override
              public String getToken(boolean validate) {
                return null;
              }
            } : restClientSource.getTokenFetcher();
    this.connection = null == restClientSource.getConnection() ?
        new RestTemplateConnection(restClientSource.getRestTemplate()) :
        restClientSource.getConnection();
  }

  <T> T execute(Request<T> request) throws RestAgentException {
    if (StringUtils.isEmpty(request.getHostKey())) {
      throw new RuntimeException("host key not provided");
    }
    if (null == request.getHttpMethod()) {
      throw new RuntimeException("Http method not provided");
    }
    // These defaults are written into the caller's Request. Retry is set only when it is null, so
    // a reused Request whose one retry has already been spent will not retry again.
    if (null == request.getIsAuthenticated()) {
      request.setIsAuthenticated(false);
    }
    if (null == request.getFailFast()) {
      request.setFailFast(false);
    }
    if (null == request.getRetry()) {
      request.setRetry(true);
    }
    if (null == request.getUriVariables()) {
      request.setUriVariables(new Object[0]);
    }

    if (null == request.getHttpEntity()) {
      request.setHttpEntity(new HttpEntity());
    }

    try {
      return any(request);
    } catch (RestException re) {
      log.info("RestException: {}", re.toString());
      // With failFast, the error is rethrown with the endpoint's display name and a message taken
      // from the response body. Otherwise it is only logged and the caller gets null, so callers
      // must treat null as a possible failure.
      if (request.getFailFast()) {
        final RestClientEndpointInfo info =
            null == endpointInfoMap ? null : endpointInfoMap.get(request.getHostKey());
        final String service = getServiceName(info);
        final String errorMessage = getErrorMessage(info, re.getResponseBody());
        throw new RestAgentException(re, service, errorMessage);
      }
      return null;
    }
  }

  private String getServiceName(RestClientEndpointInfo info) {
    if (null == info) {
      return null;
    }
    return info.getDisplayName();
  }

  private <T> T getValueAsObject(String string, Class<T> clazz) {
    if (null == string || null == clazz) {
      return null;
    }
    try {
      return objectMapper.readValue(string, clazz);
    } catch (Exception ex) {
      return null;
    }
  }

  private String getUrl(String hostKey, String path) {
    if (CollectionUtils.isEmpty(endpointInfoMap) || !endpointInfoMap.containsKey(hostKey)) {
      return hostKey + (null != path ? path : "");
    }
    return endpointInfoMap.get(hostKey).getEndpoint() + (null != path ? path : "");
  }

  private String getErrorMessage(RestClientEndpointInfo info,
                                 String responseBodyAsString) {
    // Returns null when the endpoint is unknown, there is no body, or the endpoint has no response
    // class. A body that does not parse into that class is returned as raw text.
    if (null == info || null == responseBodyAsString ||
        null == info.getResponseClass()) {
      return null;
    }
    final ServiceResponse response = getValueAsObject(responseBodyAsString,
        info.getResponseClass());
    if (null == response) {
      return responseBodyAsString;
    }
    return response.extractErrorMessage();
  }

  private String getAuthorization() {
    return restClientTokenFetcher.getToken(false);
  }

  private <T> T any(Request<T> request) {
    final String url = getUrl(request.getHostKey(), request.getPath());
    log.info("request : {}", request);
    final Map<String, String> customHttpHeaders = new HashMap<>();
    // A token carried on the request takes priority over the fetcher. Entity headers are copied in
    // afterwards, so a caller-supplied Authorization header replaces this one.
    if (request.getIsAuthenticated()) {
      customHttpHeaders.put(HttpHeaders.AUTHORIZATION, null == request.getToken() ?
          getAuthorization() : request.getToken());
    }
    if (!CollectionUtils.isEmpty(request.getHttpEntity().getHeaders())) {
      customHttpHeaders.putAll(request.getHttpEntity().getHeaders());
    }

    final Event<T> event = Event.<T>builder()
        .url(url)
        .httpMethod(request.getHttpMethod())
        .payload(request.getHttpEntity().getBody())
        .httpHeaders(customHttpHeaders)
        .responseTypeClass(request.getResponseTypeClass())
        .responseTypeRef(request.getResponseTypeRef())
        .uriVariables(request.getUriVariables())
        .build();
    final T response;
    try {
      final StopWatch stopWatch = new StopWatch();
      stopWatch.start();
      // Elapsed time is logged only for successful calls; a thrown RestException skips the stop
      // and the log line.
      response = connection.send(event);
      stopWatch.stop();
      log.info("timeElapsed : {}", stopWatch.getTotalTimeMillis());
    } catch (RestException re) {
      // On an authorization failure, refresh the token once and retry
      if (request.getRetry() &&
          re.getErrorType().equals(ErrorType.CLIENT) &&
          re.getResponseStatus().equals(ResponseStatus.MICROSERVICE_AUTHORIZATION_ERROR)) {
        // Clearing retry before recursing limits this to one extra attempt: a second authorization
        // error finds retry false and is rethrown. The value returned by getToken(true) is
        // discarded, and the recursive call gets the token again through getAuthorization, unless
        // the request carries its own token, which is then resent unchanged.
        request.setRetry(false);
        restClientTokenFetcher.getToken(true);
        return any(request);
      } else {
        throw re;
      }
    }
    log.info("response {}", response);
    return response;
  }
}
