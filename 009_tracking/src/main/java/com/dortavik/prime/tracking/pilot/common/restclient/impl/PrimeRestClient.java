/*
 * Sends HTTP requests through an injected RestTemplate and returns the decoded response body, or
 * turns failures into PrimeResponseException or null. The public get, put, post, delete and
 * execute methods all delegate to the private any method, fixing the HTTP method and choosing
 * between a Class or a ParameterizedTypeReference response type. any builds the headers, adds a
 * bearer token from the SSO token service, times the exchange and logs the request and response.
 * On an unauthorized client error it forces a token refresh and calls itself again exactly once.
 * Other errors go to handlers that, depending on failFast, either throw an exception with a status
 * error code and host suffix or return null.
 */
package com.dortavik.prime.tracking.pilot.common.restclient.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.pilot.common.restclient.IPrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.restclient.PrimeResponseException;
import com.dortavik.prime.tracking.pilot.common.restclient.PrimeResponseStatus;
import com.dortavik.prime.tracking.pilot.common.restclient.RestClientParams;
import com.dortavik.prime.tracking.pilot.common.service.SSOSuperTokenFetcherService;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

@SuppressWarnings("squid:S1192")
@Component
public class PrimeRestClient implements IPrimeRestClient {
  private static final Logger log = LoggerFactory.getLogger(PrimeRestClient.class);

  /**
   * Performs every outgoing exchange.
   */
  @Autowired
  private RestTemplate restTemplate;

  /**
   * Supplies the bearer token; getSsoToken(true) is called only to force a refresh after an
   * unauthorized response.
   */
  @Autowired
  private SSOSuperTokenFetcherService ssoSuperTokenFetcherService;

  /**
   * Used only to render payloads and response bodies as JSON text for logging.
   */
  @Autowired
  private ObjectMapper objectMapper;

  /**
   * Returns null instead of throwing when serialization fails, so a payload that cannot be
   * rendered never stops the request from being sent.
   */
  private String getValueAsString(Object o) {
    try {
      return objectMapper.writeValueAsString(o);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Returns null for a URL that java.net.URL cannot parse; getHostString then adds no host suffix
   * to the error message.
   */
  private String getHost(String url) {
    try {
      final URL aURL = new URL(url);
      return aURL.getHost();
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Unpacks the parameter object for any: a null retry flag means retry is allowed, and the URI
   * variable list becomes an array, empty when the list is null or empty.
   */
  @Override
  public <T> T execute(final RestClientParams<T> params) {
    return any(params.getUrl(), params.getHttpMethod(), params.getHttpHeaders(), params.getPayload(),
        params.getResponseTypeClass(), params.getResponseTypeRef(), params.getFailFast(),
        params.getIsAuthenticated(), null == params.getRetry() ? true : params.getRetry(),
        params.getDisableResponseLogs(),
        params.getToken(),
        CollectionUtils.isEmpty(params.getUriVariables()) ? new Object[0] :
            params.getUriVariables().toArray(new Object[params.getUriVariables().size()]));
  }

  /**
   * Class-typed overloads pass the type as responseTypeClass with a null reference, so any takes
   * the Class form of exchange; every overload allows one retry, logs at info and uses the stored
   * SSO token.
   */
  @Override
  public <T> T get(String url, HttpHeaders httpHeaders, Class<T> returnType, boolean failFast,
      boolean isAuthenticated, Object... uriVariables) {
    return any(url, HttpMethod.GET, httpHeaders, null, returnType, null, failFast, isAuthenticated,
        true, false, null, uriVariables);
  }

  /**
   * Reference-typed overloads let callers ask for generic bodies such as lists, which a plain
   * Class cannot express.
   */
  @Override
  public <T> T get(String url, HttpHeaders httpHeaders, ParameterizedTypeReference<T> returnType,
      boolean failFast,
      boolean isAuthenticated, Object... uriVariables) {
    return any(url, HttpMethod.GET, httpHeaders, null, null, returnType, failFast, isAuthenticated,
        true, false, null, uriVariables);
  }

  /**
   * Neither response type is given, so both are passed as null to the Class form of exchange.
   */
  @Override
  public <T> T get(String url, HttpHeaders httpHeaders, boolean failFast, boolean isAuthenticated,
      Object... uriVariables) {
    return any(url, HttpMethod.GET, httpHeaders, null, null, null, failFast, isAuthenticated, true,
        false, null, uriVariables);
  }

  @Override
  public <T> T put(String url, HttpHeaders httpHeaders, Object payload, Class<T> returnType,
      boolean failFast, boolean isAuthenticated, Object... uriVariables) {
    return any(url, HttpMethod.PUT, httpHeaders, payload, returnType, null, failFast,
        isAuthenticated, true, false, null, uriVariables);
  }

  @Override
  public <T> T put(String url, HttpHeaders httpHeaders, Object payload,
      ParameterizedTypeReference<T> returnType, boolean failFast, boolean isAuthenticated,
      Object... uriVariables) {
    return any(url, HttpMethod.PUT, httpHeaders, payload, null, returnType, failFast,
        isAuthenticated, true, false, null, uriVariables);
  }

  @Override
  public <T> T put(String url, HttpHeaders httpHeaders, Object payload, boolean failFast,
      boolean isAuthenticated, Object... uriVariables) {
    return any(url, HttpMethod.PUT, httpHeaders, payload, null, null, failFast,
        isAuthenticated, true, false, null, uriVariables);
  }

  @Override
  public <T> T post(String url, HttpHeaders httpHeaders, Object payload, Class<T> returnType,
      boolean failFast, boolean isAuthenticated, Object... uriVariables) {
    return any(url, HttpMethod.POST, httpHeaders, payload, returnType, null, failFast,
        isAuthenticated, true, false, null, uriVariables);
  }

  @Override
  public <T> T post(String url, HttpHeaders httpHeaders, Object payload,
      ParameterizedTypeReference<T> returnType, boolean failFast, boolean isAuthenticated,
      Object... uriVariables) {
    return any(url, HttpMethod.POST, httpHeaders, payload, null, returnType, failFast,
        isAuthenticated, true, false, null, uriVariables);
  }

  /**
   * Same as the reference-typed post, except the request line and response body are logged at
   * debug instead of info.
   */
  @Override
  public <T> T postWithLogsDisabled(String url, HttpHeaders httpHeaders, Object payload,
      ParameterizedTypeReference<T> returnType, boolean failFast, boolean isAuthenticated,
      Object... uriVariables) {
    return any(url, HttpMethod.POST, httpHeaders, payload, null, returnType, failFast,
        isAuthenticated, true, true, null, uriVariables);
  }

  @Override
  public <T> T post(String url, HttpHeaders httpHeaders, Object payload, boolean failFast,
      boolean isAuthenticated, Object... uriVariables) {
    return any(url, HttpMethod.POST, httpHeaders, payload, null, null, failFast,
        isAuthenticated, true, false, null, uriVariables);
  }

  @Override
  public <T> T delete(String url, HttpHeaders httpHeaders, Class<T> returnType, boolean failFast,
      boolean isAuthenticated, Object... uriVariables) {
    return any(url, HttpMethod.DELETE, httpHeaders, null, returnType, null, failFast,
        isAuthenticated, true, false, null, uriVariables);
  }

  @Override
  public <T> T delete(String url, HttpHeaders httpHeaders, ParameterizedTypeReference<T> returnType,
      boolean failFast,
      boolean isAuthenticated, Object... uriVariables) {
    return any(url, HttpMethod.DELETE, httpHeaders, null, null, returnType, failFast,
        isAuthenticated, true, false, null, uriVariables);
  }

  @Override
  public <T> T delete(String url, HttpHeaders httpHeaders, boolean failFast, boolean isAuthenticated,
      Object... uriVariables) {
    return any(url, HttpMethod.DELETE, httpHeaders, null, null, null, failFast,
        isAuthenticated, true, false, null, uriVariables);
  }

  /**
   * The only delete overload that sends a request body.
   */
  @Override
  public <T> T delete(String url, HttpHeaders httpHeaders, Object payload,
      ParameterizedTypeReference<T> returnType, boolean failFast, boolean isAuthenticated,
      Object... uriVariables) {
    return any(url, HttpMethod.DELETE, httpHeaders, payload, null, returnType, failFast,
        isAuthenticated, true, false, null, uriVariables);
  }

  /**
   * Central request path; retry is true on the first attempt and false on the single retry, which
   * both stops further retries and shifts which stack frame is named in the log.
   */
  private <T> T any(String url, HttpMethod httpMethod, HttpHeaders httpHeaders, Object payload,
      Class<T> responseTypeClass, ParameterizedTypeReference<T> responseTypeRef, boolean failFast,
      boolean isAuthenticated, boolean retry, boolean disableResponseLogs, String token,
      Object... uriVariables) {
    // Stack depth of the public caller: one frame deeper on the retry than on the first attempt
    if (disableResponseLogs) {
      log.debug("Method : {} , Rest request url : {} , httpMethod : {} , "
              + "uriVariables : {} , payload : {}",
          Thread.currentThread().getStackTrace()[retry? 3:4].getMethodName(),
          url, httpMethod, uriVariables, getValueAsString(payload));
    } else {
      log.info("Method : {} , Rest request url : {} , httpMethod : {} , "
              + "uriVariables : {} , payload : {}",
          Thread.currentThread().getStackTrace()[retry? 3:4].getMethodName(),
          url,
          httpMethod, uriVariables, getValueAsString(payload));
    }
    // Headers are logged only at debug level because they may carry the authorization value.
    log.debug("httpHeaders : {} , failFast : {} , isAuthenticated : {}", httpHeaders, failFast,
        isAuthenticated);
    // Headers are rebuilt on every call, including the retry, so a call without an explicit token
    // reads the token from the SSO service again after the refresh.
    HttpHeaders customHttpHeaders = new HttpHeaders();
    // An explicit token is used as the whole header value, while the stored token gets the "Bearer
    // " prefix from getAuthorization.
    if (isAuthenticated) {
      customHttpHeaders.add(HttpHeaders.AUTHORIZATION,
          null == token? getAuthorization() : token);
    }
    if (!CollectionUtils.isEmpty(httpHeaders)) {
      // putAll replaces whole entries, so a caller-supplied Authorization or Content-Type header
      // overrides the ones set here.
      customHttpHeaders.putAll(httpHeaders);
    }
    // JSON is the default only when neither the caller's headers nor the steps above set a content
    // type.
    if (null == customHttpHeaders.getContentType()) {
      customHttpHeaders.setContentType(MediaType.APPLICATION_JSON);
    }
    try {
      ResponseEntity<T> response = null;
      // Times only the exchange itself, not header building or logging.
      StopWatch stopWatch = new StopWatch();
      stopWatch.start();
      // A non-null responseTypeRef takes priority; responseTypeClass is used only when the
      // reference is null.
      response = null != responseTypeRef ?
          restTemplate.exchange(url, httpMethod, new HttpEntity<>(payload, customHttpHeaders),
              responseTypeRef, uriVariables) :
          restTemplate.exchange(url, httpMethod, new HttpEntity<>(payload, customHttpHeaders),
              responseTypeClass, uriVariables);
      stopWatch.stop();
      log.info("timeElapsed : {}", stopWatch.getTotalTimeMillis());
      if (disableResponseLogs) {
        log.debug("response received {}", null != response ? getValueAsString(response.getBody()) : null);
      } else {
        log.info("response received {}", null != response ? getValueAsString(response.getBody()) : null);
      }
      // Guards the body read so a null response yields null rather than a NullPointerException.
      if (null == response) {
        return null;
      }
      return response.getBody();
    } catch (HttpClientErrorException ex) {
      // On an unauthorized response, refresh the SSO token once and retry
      if(retry && (null != ex.getMessage() && ex.getMessage().toLowerCase().contains(HttpStatus
          .UNAUTHORIZED.getReasonPhrase().toLowerCase())
          || ex.getStatusCode().equals(HttpStatus.UNAUTHORIZED))){
        // The refreshed token is not read here; the recursive call obtains it through
        // getAuthorization when no explicit token was passed.
        ssoSuperTokenFetcherService.getSsoToken(true);
        // Passes retry as false, so a second unauthorized response goes to handleClientError,
        // which with failFast throws the authorization error.
        return any(url, httpMethod, httpHeaders, payload, responseTypeClass, responseTypeRef,
            failFast, isAuthenticated, false, disableResponseLogs,
            token, uriVariables);
      }
      // Client errors that are not unauthorized, or that arrive on the retry, are mapped by status
      // code.
      return handleClientError(failFast, url, ex);
    } catch (HttpServerErrorException ex) {
      // 5xx responses are mapped separately so a gateway timeout can get its own error code.
      return handleServerError(failFast, url, ex);
    } catch (Throwable e) {
      // Catches everything else, including connection failures and errors thrown while reading the
      // body, and reports them as an internal error.
      return handleInternalError(failFast, url, e);
    }
  }

  /**
   * Reads the stored token without forcing a refresh.
   */
  private String getAuthorization() {
    return "Bearer " + ssoSuperTokenFetcherService.getSsoToken(false);
  }



  /**
   * With failFast false the failure is only logged and the caller receives null, the same result
   * as an empty response.
   */
  private <T> T handleInternalError(boolean failFast, String url, Throwable ex) {
    log.info("Exception occurred while executing http. Error - {}", ex);
    String host = getHost(url);
    if (failFast) {
      throw new PrimeResponseException(
          PrimeResponseStatus.MICROSERVICE_INTERNAL_ERROR.getErrorCode(),
          PrimeResponseStatus.MICROSERVICE_INTERNAL_ERROR.getErrorMessage()
              + getHostString(host));
    }
    return null;
  }

  /**
   * For a host of orders-svc this gives " HOST: orders-svc"; for a null host it gives an empty
   * string, leaving the status message unchanged.
   */
  private String getHostString(String host) {
    return null != host ? " HOST: " + host : "";
  }

  /**
   * Maps 4xx responses: without failFast it logs and returns null, otherwise it always throws, so
   * the declared return type is used only on the null path.
   */
  private <T> T handleClientError(boolean failFast, String url, HttpClientErrorException ex) {
    log.info("Error communicating over HTTP. Error - {}", ex);
    String host = getHost(url);
    if (!failFast) {
      return null;
    }
    // When no status is available, control falls through to the generic exchange error below.
    if (ex.getStatusCode() != null) {
      switch (ex.getStatusCode().value()) {
        case 400:
          // For a 400, the remote response body becomes the exception message, so the caller sees
          // the server's own validation text. The status's default message is used only when the
          // body is null or empty.
          throw new PrimeResponseException(
              PrimeResponseStatus.MICROSERVICE_EXCHANGE_ERROR.getErrorCode(),
              (null != ex.getResponseBodyAsString() && !ex.getResponseBodyAsString().isEmpty()
                  ? ex.getResponseBodyAsString() :
                  PrimeResponseStatus.MICROSERVICE_EXCHANGE_ERROR.getErrorMessage()) +
                getHostString(host));
        // Reached only when retry was already used or failed, since a first unauthorized response
        // is retried in any.
        case 401:
          throw new PrimeResponseException(
              PrimeResponseStatus.MICROSERVICE_AUTHORIZATION_ERROR.getErrorCode(),
              PrimeResponseStatus.MICROSERVICE_AUTHORIZATION_ERROR.getErrorMessage() +
                  getHostString(host));
        // A missing remote resource gets its own error code so callers can tell it apart from
        // other exchange failures.
        case 404:
          throw new PrimeResponseException(
              PrimeResponseStatus.MICROSERVICE_RESOURCE_NOT_FOUND.getErrorCode(),
              PrimeResponseStatus.MICROSERVICE_RESOURCE_NOT_FOUND.getErrorMessage() +
                  getHostString(host));
        // Any other 4xx status, such as 403 or 409, reports the generic exchange error without the
        // response body.
        default:
          throw new PrimeResponseException(
              PrimeResponseStatus.MICROSERVICE_EXCHANGE_ERROR.getErrorCode(),
              PrimeResponseStatus.MICROSERVICE_EXCHANGE_ERROR.getErrorMessage() +
                  getHostString(host));
      }
    }
    throw new PrimeResponseException(
        PrimeResponseStatus.MICROSERVICE_EXCHANGE_ERROR.getErrorCode(),
        PrimeResponseStatus.MICROSERVICE_EXCHANGE_ERROR.getErrorMessage() +
            getHostString(host));
  }

  /**
   * Maps 5xx responses in the same way as handleClientError: null when failFast is false,
   * otherwise always an exception.
   */
  private <T> T handleServerError(boolean failFast, String url, HttpServerErrorException ex) {
    log.info("Error communicating over HTTP. Error - {}", ex);
    String host = getHost(url);
    if (!failFast) {
      return null;
    }
    if (ex.getStatusCode() != null) {
      switch (ex.getStatusCode().value()) {
        // A 504 from the remote side or a gateway in between is reported as a gateway timeout.
        case 504:
          throw new PrimeResponseException(
              PrimeResponseStatus.MICROSERVICE_SERVER_GATEWAY_TIMEOUT.getErrorCode(),
              PrimeResponseStatus.MICROSERVICE_SERVER_GATEWAY_TIMEOUT.getErrorMessage()
                  + getHostString(host));
        // Every other 5xx status, such as 500 or 503, becomes the generic internal error, the same
        // code used for non-HTTP failures.
        default:
          throw new PrimeResponseException(
              PrimeResponseStatus.MICROSERVICE_INTERNAL_ERROR.getErrorCode(),
              PrimeResponseStatus.MICROSERVICE_INTERNAL_ERROR.getErrorMessage()
                  + getHostString(host));
      }
    }
    throw new PrimeResponseException(
        PrimeResponseStatus.MICROSERVICE_INTERNAL_ERROR.getErrorCode(),
        PrimeResponseStatus.MICROSERVICE_INTERNAL_ERROR.getErrorMessage()
            + getHostString(host));
  }

}
