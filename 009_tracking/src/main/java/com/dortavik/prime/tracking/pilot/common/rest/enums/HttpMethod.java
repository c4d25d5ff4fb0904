/*
 * The HTTP request methods, from GET through TRACE.
 */
package com.dortavik.prime.tracking.pilot.common.rest.enums;

public enum HttpMethod {
    GET,
    HEAD,
    POST,
    PUT,
    PATCH,
    DELETE,
    OPTIONS,
    TRACE
}
