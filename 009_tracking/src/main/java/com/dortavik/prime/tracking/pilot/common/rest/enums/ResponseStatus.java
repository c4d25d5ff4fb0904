package com.dortavik.prime.tracking.pilot.common.rest.enums;

/**
 * Status carried by RestException, set by the Connection from the HTTP outcome.
 */
public enum ResponseStatus {
    MICROSERVICE_EXCHANGE_ERROR,
    MICROSERVICE_AUTHORIZATION_ERROR,
    MICROSERVICE_RESOURCE_NOT_FOUND,
    MICROSERVICE_INTERNAL_ERROR
}
