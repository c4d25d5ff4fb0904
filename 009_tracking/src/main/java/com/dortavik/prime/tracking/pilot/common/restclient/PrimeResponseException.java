/*
 * Unchecked exception carrying an application error code and message.
 */
package com.dortavik.prime.tracking.pilot.common.restclient;

public class PrimeResponseException extends RuntimeException {
    
    private Integer appErrorCode;
    
    private String errorMessage;

    public PrimeResponseException(Integer appErrorCode, String errorMessage) {
        super(errorMessage);
        this.appErrorCode = appErrorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * This constructor leaves appErrorCode null, so callers reading the code must handle null.
     */
    public PrimeResponseException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public Integer getAppErrorCode() {
        return appErrorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
