/*
 * Unchecked exception that carries an optional numeric application error code and a message; the
 * message also goes to RuntimeException, so getMessage and getErrorMessage return the same text.
 */
package com.dortavik.prime.compassintegration.core.restclient;

public class PrimeResponseException extends RuntimeException {


    private Integer appErrorCode;
    private String errorMessage;

    public PrimeResponseException(Integer appErrorCode, String errorMessage) {
        super(errorMessage);
        this.appErrorCode = appErrorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Leaves appErrorCode null, so callers must null-check getAppErrorCode before unboxing it.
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
