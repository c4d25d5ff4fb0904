package com.dortavik.prime.tracking.pilot.common.restclient;

/**
 * Application error codes that RestClient puts into PrimeResponseException and that the Compass
 * service sends back per record. The codes follow the HTTP status they stand for (success is
 * stored as HttpStatus.OK, 200).
 */
public enum PrimeResponseStatus {
    BAD_REQUEST(400, "Bad request"),
    MICROSERVICE_AUTHORIZATION_ERROR(401, "Not authorized by the microservice"),
    MICROSERVICE_RESOURCE_NOT_FOUND(404, "Resource not found at the microservice"),
    MICROSERVICE_INTERNAL_ERROR(500, "Internal error while calling the microservice"),
    MICROSERVICE_EXCHANGE_ERROR(502, "Error in the exchange with the microservice"),
    MICROSERVICE_SERVER_GATEWAY_TIMEOUT(504, "Gateway timeout from the microservice");

    private final int errorCode;
    private final String errorMessage;

    PrimeResponseStatus(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
