/*
 * Unchecked exception for a failed REST call, carrying the response status, the error category, an
 * optional response body and the underlying throwable. Getters expose each field. It passes no
 * message or cause to RuntimeException.
 */
package com.dortavik.prime.tracking.pilot.common.rest.exception;

import com.dortavik.prime.tracking.pilot.common.rest.enums.ErrorType;
import com.dortavik.prime.tracking.pilot.common.rest.enums.ResponseStatus;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
public class RestException extends RuntimeException {

    ResponseStatus responseStatus;

    /**
     * Kept in its own field and not passed to the superclass, so read it with getThrowable rather
     * than getCause.
     */
    Throwable throwable;

    ErrorType errorType;

    String responseBody;

    public RestException(ResponseStatus responseStatus, ErrorType errorType, Throwable throwable) {
        this.responseStatus = responseStatus;
        this.throwable = throwable;
        this.errorType = errorType;
        this.responseBody = null;
    }

    /**
     * Copies all four fields from re, so a subclass keeps the failure details of the exception it
     * wraps.
     */
    public RestException(RestException re) {
        this.responseStatus = re.getResponseStatus();
        this.throwable = re.getThrowable();
        this.errorType = re.getErrorType();
        this.responseBody = re.getResponseBody();
    }

    /**
     * The only constructor that records a response body; the three-argument one leaves it null.
     */
    public RestException(ResponseStatus responseStatus, ErrorType errorType, String responseBody, Throwable throwable) {
        this.responseStatus = responseStatus;
        this.throwable = throwable;
        this.errorType = errorType;
        this.responseBody = responseBody;
    }
}
