/*
 * Front door for outgoing REST calls: init builds and keeps a single RestClient, and each execute
 * overload packs its arguments into a Request and hands it to that client. The overloads differ
 * only in which optional parts they set: the request body and headers through HttpEntity, a
 * response type given as a Class or a ParameterizedTypeReference, and the failFast and
 * isAuthenticated flags. Anything left out stays null, and RestClient fills in its defaults: not
 * authenticated, not fail-fast, retry allowed, empty URI variables and an empty entity. Every
 * execute call depends on init having run first.
 */
package com.dortavik.prime.tracking.pilot.common.rest;

import com.dortavik.prime.tracking.pilot.common.rest.dto.HttpEntity;
import com.dortavik.prime.tracking.pilot.common.rest.dto.Request;
import com.dortavik.prime.tracking.pilot.common.rest.dto.RestClientSource;
import com.dortavik.prime.tracking.pilot.common.rest.enums.HttpMethod;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;

public final class RestAgent {

  private static final Logger log = LoggerFactory.getLogger(RestAgent.class);

  /**
   * Set by init; a later init call swaps in a new client for all subsequent requests.
   */
  private RestClient storedClient = null;

  /**
   * If RestClient.init throws, because the source has neither a RestTemplate nor a Connection or
   * has no ObjectMapper, nothing is stored.
   */
  public RestClient init(RestClientSource restClientSource) {
    final RestClient restClient = new RestClient();
    restClient.init(restClientSource);
    storedClient = restClient;
    return storedClient;
  }

  /**
   * Guards every execute overload: calling one before init fails here with a RuntimeException
   * rather than with a NullPointerException deeper in the call.
   */
  private RestClient getStoredClient() {
    if (storedClient != null) {
      return storedClient;
    } else {
      log.error("Rest client is not initialised");
      throw new RuntimeException("Rest client is not initialised");
    }
  }

  /**
   * Passes a caller-built Request as is. RestClient writes its defaults into this same object, so
   * the Request shows them afterwards.
   */
  public <T> T execute(Request<T> request) {
    return getStoredClient().execute(request);
  }

  public <T> T execute(@NonNull String hostKey, String path, @NonNull HttpMethod httpMethod,
      Object...uriVariables) {
    final Request<T> request = Request.<T>builder()
        .hostKey(hostKey)
        .path(path)
        .httpMethod(httpMethod)
        .uriVariables(uriVariables)
        .build();
    return getStoredClient().execute(request);
  }

  /**
   * The Class-based response type suits non-generic results such as a single DTO.
   */
  public <T> T execute(@NonNull String hostKey, String path, @NonNull HttpMethod httpMethod,
      Class<T> returnType, Object...uriVariables) {
    final Request<T> request = Request.<T>builder()
        .hostKey(hostKey)
        .path(path)
        .httpMethod(httpMethod)
        .responseTypeClass(returnType)
        .uriVariables(uriVariables)
        .build();
    return getStoredClient().execute(request);
  }

  /**
   * A ParameterizedTypeReference keeps generic type arguments, for example a List of DTOs, which a
   * Class cannot carry.
   */
  public <T> T execute(@NonNull String hostKey, String path, @NonNull HttpMethod httpMethod,
      ParameterizedTypeReference<T> returnType, Object...uriVariables) {
    final Request<T> request = Request.<T>builder()
        .hostKey(hostKey)
        .path(path)
        .httpMethod(httpMethod)
        .responseTypeRef(returnType)
        .uriVariables(uriVariables)
        .build();
    return getStoredClient().execute(request);
  }

  /**
   * HttpEntity supplies the request body and extra headers; a header named here overrides the
   * Authorization header RestClient would otherwise add.
   */
  public <T> T execute(@NonNull String hostKey, String path, @NonNull HttpMethod httpMethod,
      HttpEntity httpEntity, Object...uriVariables) {
    final Request<T> request = Request.<T>builder()
        .hostKey(hostKey)
        .path(path)
        .httpMethod(httpMethod)
        .httpEntity(httpEntity)
        .uriVariables(uriVariables)
        .build();
    return getStoredClient().execute(request);
  }

  public <T> T execute(@NonNull String hostKey, String path, @NonNull HttpMethod httpMethod,
      HttpEntity httpEntity, Class<T> returnType, Object...uriVariables) {
    final Request<T> request = Request.<T>builder()
        .hostKey(hostKey)
        .path(path)
        .httpMethod(httpMethod)
        .httpEntity(httpEntity)
        .responseTypeClass(returnType)
        .uriVariables(uriVariables)
        .build();
    return getStoredClient().execute(request);
  }

  public <T> T execute(@NonNull String hostKey, String path, @NonNull HttpMethod httpMethod,
      HttpEntity httpEntity, ParameterizedTypeReference<T> returnType, Object...uriVariables) {
    final Request<T> request = Request.<T>builder()
        .hostKey(hostKey)
        .path(path)
        .httpMethod(httpMethod)
        .httpEntity(httpEntity)
        .responseTypeRef(returnType)
        .uriVariables(uriVariables)
        .build();
    return getStoredClient().execute(request);
  }

  /**
   * From here on, the overloads require explicit failFast and isAuthenticated flags. With failFast
   * true, an error response is rethrown as a RestAgentException that carries the service display
   * name. With isAuthenticated true, an Authorization header is added using the token fetcher,
   * since these overloads set no token of their own.
   */
  public <T> T execute(@NonNull String hostKey, String path, @NonNull HttpMethod httpMethod,
      @NonNull Boolean failFast, @NonNull Boolean isAuthenticated, Object...uriVariables) {
    final Request<T> request = Request.<T>builder()
        .hostKey(hostKey)
        .path(path)
        .httpMethod(httpMethod)
        .failFast(failFast)
        .isAuthenticated(isAuthenticated)
        .uriVariables(uriVariables)
        .build();
    return getStoredClient().execute(request);
  }

  public <T> T execute(@NonNull String hostKey, String path, @NonNull HttpMethod httpMethod,
      Class<T> returnType, @NonNull Boolean failFast, @NonNull Boolean isAuthenticated,
      Object...uriVariables) {
    final Request<T> request = Request.<T>builder()
        .hostKey(hostKey)
        .path(path)
        .httpMethod(httpMethod)
        .responseTypeClass(returnType)
        .failFast(failFast)
        .isAuthenticated(isAuthenticated)
        .uriVariables(uriVariables)
        .build();
    return getStoredClient().execute(request);
  }

  public <T> T execute(@NonNull String hostKey, String path, @NonNull HttpMethod httpMethod,
      ParameterizedTypeReference<T> returnType, @NonNull Boolean failFast,
      @NonNull Boolean isAuthenticated, Object...uriVariables) {
    final Request<T> request = Request.<T>builder()
        .hostKey(hostKey)
        .path(path)
        .httpMethod(httpMethod)
        .failFast(failFast)
        .isAuthenticated(isAuthenticated)
        .responseTypeRef(returnType)
        .uriVariables(uriVariables)
        .build();
    return getStoredClient().execute(request);
  }

  public <T> T execute(@NonNull String hostKey, String path, @NonNull HttpMethod httpMethod,
      HttpEntity httpEntity, @NonNull Boolean failFast, @NonNull Boolean isAuthenticated,
      Object...uriVariables) {
    final Request<T> request = Request.<T>builder()
        .hostKey(hostKey)
        .path(path)
        .httpMethod(httpMethod)
        .httpEntity(httpEntity)
        .failFast(failFast)
        .isAuthenticated(isAuthenticated)
        .uriVariables(uriVariables)
        .build();
    return getStoredClient().execute(request);
  }

  /**
   * The fullest form with a Class result: it takes a body, a response class and both flags.
   */
  public <T> T execute(@NonNull String hostKey, String path, @NonNull HttpMethod httpMethod,
      HttpEntity httpEntity, Class<T> returnType, @NonNull Boolean failFast,
      @NonNull Boolean isAuthenticated, Object...uriVariables) {
    final Request<T> request = Request.<T>builder()
        .hostKey(hostKey)
        .path(path)
        .httpMethod(httpMethod)
        .httpEntity(httpEntity)
        .responseTypeClass(returnType)
        .failFast(failFast)
        .isAuthenticated(isAuthenticated)
        .uriVariables(uriVariables)
        .build();
    return getStoredClient().execute(request);
  }

  public <T> T execute(@NonNull String hostKey, String path, @NonNull HttpMethod httpMethod,
      HttpEntity httpEntity, ParameterizedTypeReference<T> returnType, @NonNull Boolean failFast,
      @NonNull Boolean isAuthenticated, Object...uriVariables) {
    final Request<T> request = Request.<T>builder()
        .hostKey(hostKey)
        .path(path)
        .httpMethod(httpMethod)
        .httpEntity(httpEntity)
        .failFast(failFast)
        .isAuthenticated(isAuthenticated)
        .responseTypeRef(returnType)
        .uriVariables(uriVariables)
        .build();
    return getStoredClient().execute(request);
  }
}
