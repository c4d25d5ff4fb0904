/*
 * A RestException that also records which service failed and an error message for it. All other
 * failure details come from the wrapped exception.
 */
package com.dortavik.prime.tracking.pilot.common.rest.exception;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
public class RestAgentException extends RestException {
    String service;

    String errorMessage;

    public RestAgentException(RestException re, String service, String errorMessage) {
        // Copies status, error type, response body and throwable from re.
        super(re);
        this.service = service;
        this.errorMessage = errorMessage;
    }
}
