/*
 * An unchecked exception that carries an optional numeric application error code; its message is
 * also passed up as the standard exception message.
 */
package com.dortavik.prime.billing.retail.exceptions;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PrimeBillingRetailException extends RuntimeException {
    private Integer appErrorCode;
    private String appErrorMessage;

    /**
     * Lombok builds a builder from this constructor, so instances created with the builder set
     * both fields.
     */
    @Builder
    public PrimeBillingRetailException(Integer appErrorCode, String appErrorMessage) {
        super(appErrorMessage);
        this.appErrorCode = appErrorCode;
        this.appErrorMessage = appErrorMessage;
    }

    /**
     * Leaves appErrorCode null, so readers of the code must allow for it being absent.
     */
    public PrimeBillingRetailException(String appErrorMessage) {
        super(appErrorMessage);
        this.appErrorMessage = appErrorMessage;
    }

}
