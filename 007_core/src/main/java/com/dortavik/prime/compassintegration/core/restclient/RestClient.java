/*
 * Wraps a qualified RestTemplate so a caller makes one JSON HTTP call and gets back the response
 * body, with request and response logging, a bearer token from SsoService and translation of
 * errors. postWithLogsDisabled is the only public entry and hands everything to any. That method
 * builds the headers, times the exchange and, on a 401-style client error, refreshes the token
 * once and repeats the call. Other failures go to the three error handlers, which return null or
 * throw PrimeResponseException depending on failFast. The configured login credentials serve both
 * the first token request and the refresh.
 */
package com.dortavik.prime.compassintegration.core.restclient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.oauth2.resource.service.SsoService;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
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

@Component(value = "compassIntegrationRestClient")
public class RestClient {

    private static final Logger log = LoggerFactory.getLogger(RestClient.class);

    @Autowired
    @Qualifier("compassIntegrationRestTemplate")
    private RestTemplate restTemplate;

    @Autowired
    private SsoService ssoService;

    @Autowired
    @Qualifier("compassIntegrationObjectMapper")
    private ObjectMapper objectMapper;

    /**
     * Credentials come from the login.username and login.password properties; every token request
     * in this class, first or refresh, sends this pair.
     */
    @Value("${login.username}")
    private String ssoUsername;

    @Value("${login.password}")
    private String ssoPassword;

    /**
     * Serializes only for logging: a failure yields null, so a body that Jackson cannot write
     * never breaks the request or its log line.
     */
    private String getValueAsString(final Object o) {
        try {
            return objectMapper.writeValueAsString(o);
        } catch (final Exception ex) {
            return null;
        }
    }

    /**
     * Returns just the host name, without scheme, port or path, for the HOST suffix of error
     * messages; a url that java.net.URL rejects, such as one without a scheme, gives null and the
     * suffix is left out.
     */
    private String getHost(final String url) {
        try {
            final URL aURL = new URL(url);
            return aURL.getHost();
        } catch (final Exception ex) {
            return null;
        }
    }

    /**
     * Sends a POST whose request and response bodies are logged only at debug level. No Class type
     * is passed, so any takes the ParameterizedTypeReference branch. The single 401 retry is
     * enabled, and token stays null so the header comes from getAuthorization. failFast chooses
     * between a thrown PrimeResponseException and a null result on failure; isAuthenticated
     * decides whether an Authorization header is added at all.
     */
    public <T> T postWithLogsDisabled(final String url, final HttpHeaders httpHeaders,
                                      final Object payload,
                                      final ParameterizedTypeReference<T> returnType,
                                      final boolean failFast, final boolean isAuthenticated,
                                      final Object... uriVariables) {
        return any(url, HttpMethod.POST, httpHeaders, payload, null, returnType, failFast, isAuthenticated,
                true, true, null, uriVariables);
    }

    /**
     * One of responseTypeClass and responseTypeRef is expected to be set, and the ref wins when
     * both are. retry is true on the first attempt and false on the repeat, which caps the refresh
     * at one extra call. A non-null token is used verbatim as the Authorization value.
     */
    private <T> T any(final String url, final HttpMethod httpMethod, final HttpHeaders httpHeaders,
                      final Object payload,
                      final Class<T> responseTypeClass,
                      final ParameterizedTypeReference<T> responseTypeRef,
                      final boolean failFast, final boolean isAuthenticated, final boolean retry,
                      final boolean disableResponseLogs, final String token, final Object... uriVariables) {
        // disableResponseLogs picks debug over info for this request line and for the response
        // line below. The stack index names the outside caller: on a first call the frames are
        // getStackTrace, any, postWithLogsDisabled and then the caller, so index 3. The retry adds
        // a second any frame, so index 4 reaches the same caller.
        if (disableResponseLogs) {
            log.debug("Method : {} , Rest request url : {} , httpMethod : {} , uriVariables : {} "
                            + ", payload : {}",
                    Thread.currentThread().getStackTrace()[(retry == true ? 3 : 4)]
                            .getMethodName(), url, httpMethod,
                    uriVariables, getValueAsString(payload));
        } else {
            log.info("Method : {} , Rest request url : {} , httpMethod : {} , uriVariables : {} , "
                            + "payload : {}",
                    Thread.currentThread().getStackTrace()[(retry == true ? 3 : 4)]
                            .getMethodName(), url, httpMethod,
                    uriVariables, getValueAsString(payload));
        }
        log.debug("httpHeaders : {} , failFast : {} , isAuthenticated : {}", httpHeaders, failFast,
                isAuthenticated);

        // Headers are rebuilt from scratch on every attempt. Authorization goes in first, so an
        // Authorization entry in the caller's headers replaces it through putAll. A missing
        // Content-Type defaults to JSON.
        final HttpHeaders customHttpHeaders = new HttpHeaders();
        if (isAuthenticated) {
            // This runs before the try, so an exception from fetching the token reaches the caller
            // directly instead of going through handleInternalError.
            customHttpHeaders.add(HttpHeaders.AUTHORIZATION, null == token ? getAuthorization() : token);
        }
        if (!CollectionUtils.isEmpty(httpHeaders)) {
            customHttpHeaders.putAll(httpHeaders);
        }
        if (null == customHttpHeaders.getContentType()) {
            customHttpHeaders.setContentType(MediaType.APPLICATION_JSON);
        }

        try {
            // Timing covers only the exchange and is logged only when it succeeds; failed calls
            // log no elapsed time.
            final StopWatch stopWatch = new StopWatch();
            stopWatch.start();

            final ResponseEntity<T> response =
                    null != responseTypeRef ? restTemplate
                            .exchange(url, httpMethod, new HttpEntity<>(payload, customHttpHeaders),
                                    responseTypeRef, uriVariables) :
                            restTemplate
                                    .exchange(url, httpMethod, new HttpEntity<>(payload, customHttpHeaders),
                                            responseTypeClass, uriVariables);
            stopWatch.stop();
            log.info("timeElapsed : {}", stopWatch.getTotalTimeMillis());

            if (disableResponseLogs) {
                log.debug("response received {}",
                        null != response ? getValueAsString(response.getBody()) : null);
            } else {
                log.info("response received {}",
                        null != response ? getValueAsString(response.getBody()) : null);
            }
            // A null entity and a null body both give null, the same value a failure returns when
            // failFast is off, so callers cannot tell these cases apart.
            if (null == response) {
                return null;
            } else {
                return response.getBody();
            }
        } catch (final HttpClientErrorException ex) {
            // Because && binds tighter than ||, this reads retry && ((the message mentions
            // unauthorized) || status is 401). The result of the refresh call is discarded, and
            // the repeat goes through the same header building, so with a null token it fetches
            // again through getAuthorization. A 401 on the repeat falls through to
            // handleClientError.
            if (retry && (null != ex.getMessage() && ex.getMessage().toLowerCase()
                    .contains(HttpStatus.UNAUTHORIZED.getReasonPhrase().toLowerCase()) ||
                    ex.getStatusCode().equals(HttpStatus.UNAUTHORIZED))) {
                ssoService.getUserAccessToken(ssoUsername, ssoPassword);
                return any(url, httpMethod, httpHeaders, payload, responseTypeClass,
                        responseTypeRef, failFast, isAuthenticated, false, disableResponseLogs,
                        token, uriVariables);
            }
            return handleClientError(failFast, url, ex);
        } catch (final HttpServerErrorException ex) {
            return handleServerError(failFast, url, ex);
        } catch (final Throwable e) {
            return handleInternalError(failFast, url, e);
        }
    }

    /**
     * Builds the header value as Bearer plus the response of a token request with the configured
     * credentials; it is called on each authenticated attempt and is not cached here.
     */
    private String getAuthorization() {
        return "Bearer "
                + ssoService.getUserAccessToken(ssoUsername, ssoPassword).getResponse();
    }

    private <T> T handleInternalError(final boolean failFast, final String url,
                                      final Throwable ex) {

        // With failFast off the error is only logged and null is returned. With failFast on, the
        // caller sees the MICROSERVICE_INTERNAL_ERROR code and message, plus " HOST: " and the
        // name when the url parses.
        log.info("Exception occurred while executing http. Error - {}", ex);
        final String host = getHost(url);
        if (failFast) {
            throw new PrimeResponseException(
                    PrimeResponseStatus.MICROSERVICE_INTERNAL_ERROR.getErrorCode(),
                    PrimeResponseStatus.MICROSERVICE_INTERNAL_ERROR.getErrorMessage() + (
                            null != host ? " HOST: " + host : ""));
        }
        return null;
    }

    /**
     * Maps the client status onto a PrimeResponseStatus: 401 to the authorization error, 404 to
     * not found, and 400 and every other status to the exchange error. For example, a 403 gives
     * the exchange error code with its generic message and the HOST suffix.
     */
    private <T> T handleClientError(final boolean failFast, final String url,
                                    final HttpClientErrorException ex) {

        log.info("Error communicating over HTTP. Error - {}", ex);
        final String host = getHost(url);
        if (!failFast) {
            return null;
        }
        if (ex.getStatusCode() != null) {
            switch (ex.getStatusCode().value()) {
                // For 400 the remote body becomes the message text. The generic exchange message
                // is used only when that body is null or empty.
                case 400:
                    throw new PrimeResponseException(
                            PrimeResponseStatus.MICROSERVICE_EXCHANGE_ERROR.getErrorCode(),
                            (null != ex.getResponseBodyAsString()
                                    && !ex.getResponseBodyAsString().isEmpty() ? ex
                                    .getResponseBodyAsString()
                                    : PrimeResponseStatus.MICROSERVICE_EXCHANGE_ERROR
                                            .getErrorMessage()) + (null != host
                                    ? " HOST: " + host : ""));
                case 401:
                    throw new PrimeResponseException(
                            PrimeResponseStatus.MICROSERVICE_AUTHORIZATION_ERROR.getErrorCode(),
                            PrimeResponseStatus.MICROSERVICE_AUTHORIZATION_ERROR
                                    .getErrorMessage() + (null != host ? " HOST: " + host : ""));
                case 404:
                    throw new PrimeResponseException(
                            PrimeResponseStatus.MICROSERVICE_RESOURCE_NOT_FOUND.getErrorCode(),
                            PrimeResponseStatus.MICROSERVICE_RESOURCE_NOT_FOUND.getErrorMessage() + (
                                    null != host ? " HOST: " + host : ""));
                default:
                    throw new PrimeResponseException(
                            PrimeResponseStatus.MICROSERVICE_EXCHANGE_ERROR.getErrorCode(),
                            PrimeResponseStatus.MICROSERVICE_EXCHANGE_ERROR.getErrorMessage() + (null != host ? " HOST: " + host : "")
                    );
            }
        } else {
            // Same result as the default case, for an exception that has no status.
            throw new PrimeResponseException(
                    PrimeResponseStatus.MICROSERVICE_EXCHANGE_ERROR.getErrorCode(),
                    PrimeResponseStatus.MICROSERVICE_EXCHANGE_ERROR.getErrorMessage() + (null != host ? " HOST: " + host : "")
            );
        }
    }

    /**
     * Only 504 gets its own gateway-timeout status. 500, 502, 503, any other server status and a
     * missing status all become the internal error, the same code handleInternalError uses.
     */
    private <T> T handleServerError(final boolean failFast, final String url,
                                    final HttpServerErrorException ex) {

        log.info("Error communicating over HTTP. Error - {}", ex);
        final String host = getHost(url);
        if (!failFast) {
            return null;
        }
        if (ex.getStatusCode() != null) {
            switch (ex.getStatusCode().value()) {
                case 504:
                    throw new PrimeResponseException(
                            PrimeResponseStatus.MICROSERVICE_SERVER_GATEWAY_TIMEOUT.getErrorCode(),
                            PrimeResponseStatus.MICROSERVICE_SERVER_GATEWAY_TIMEOUT
                                    .getErrorMessage() + (null != host ? " HOST: " + host : ""));
                default:
                    throw new PrimeResponseException(
                            PrimeResponseStatus.MICROSERVICE_INTERNAL_ERROR.getErrorCode(),
                            PrimeResponseStatus.MICROSERVICE_INTERNAL_ERROR.getErrorMessage() + (null != host ? " HOST: " + host : ""));
            }
        } else {
            throw new PrimeResponseException(
                    PrimeResponseStatus.MICROSERVICE_INTERNAL_ERROR.getErrorCode(),
                    PrimeResponseStatus.MICROSERVICE_INTERNAL_ERROR.getErrorMessage() + (null != host ? " HOST: " + host : ""));
        }
    }
}
