/*
 * Declares an HTTP client contract with GET, PUT, POST and DELETE calls plus a generic execute
 * that takes a RestClientParams bundle. Each call takes a URL, headers, two flags for logging the
 * request and the response, and trailing varargs URL parameters. PUT and POST also take a request
 * body, as does one DELETE overload.
 */
package com.dortavik.prime.tracking.pilot.common.restclient;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;

/**
 * The response type can come in three forms. A Class suits plain types. A
 * ParameterizedTypeReference keeps generic type arguments such as a list element type. Overloads
 * with no response-type argument leave T to be inferred from the call site. postWithLogsDisabled
 * takes the same parameters as the ParameterizedTypeReference overload of post. Overloads differ
 * only in their argument types, so callers must pass arguments in the declared order for the
 * intended overload to be chosen.
 */
public interface IPrimeRestClient {

    <T> T get(String url, HttpHeaders headers, Class<T> responseType,
            boolean logRequest, boolean logResponse, Object... urlParams);

    <T> T get(String url, HttpHeaders headers, ParameterizedTypeReference<T> responseType,
            boolean logRequest, boolean logResponse, Object... urlParams);

    <T> T get(String url, HttpHeaders headers, boolean logRequest, boolean logResponse,
            Object... urlParams);

    <T> T put(String url, HttpHeaders headers, Object requestBody, Class<T> responseType,
            boolean logRequest, boolean logResponse, Object... urlParams);

    <T> T put(String url, HttpHeaders headers, Object requestBody, ParameterizedTypeReference<T> responseType,
            boolean logRequest, boolean logResponse, Object... urlParams);

    <T> T put(String url, HttpHeaders headers, Object requestBody, boolean logRequest,
            boolean logResponse, Object... urlParams);

    <T> T post(String url, HttpHeaders headers, Object requestBody, Class<T> responseType,
            boolean logRequest, boolean logResponse, Object... urlParams);

    <T> T post(String url, HttpHeaders headers, Object requestBody,
            ParameterizedTypeReference<T> responseType, boolean logRequest, boolean logResponse,
            Object... urlParams);

    <T> T postWithLogsDisabled(String url, HttpHeaders headers, Object requestBody,
            ParameterizedTypeReference<T> responseType, boolean logRequest, boolean logResponse,
            Object... urlParams);

    <T> T post(String url, HttpHeaders headers, Object requestBody, boolean logRequest,
            boolean logResponse, Object... urlParams);

    <T> T delete(String url, HttpHeaders headers, Class<T> responseType,
            boolean logRequest, boolean logResponse, Object... urlParams);

    <T> T delete(String url, HttpHeaders headers, ParameterizedTypeReference<T> responseType,
            boolean logRequest, boolean logResponse, Object... urlParams);

    <T> T delete(String url, HttpHeaders headers, Object requestBody,
            ParameterizedTypeReference<T> responseType, boolean logRequest, boolean logResponse,
            Object... urlParams);

    <T> T delete(String url, HttpHeaders headers,
            boolean logRequest, boolean logResponse, Object... urlParams);

    <T> T execute(RestClientParams<T> restClientParams);
}
