/*
 * Response type whose implementations give the error message text.
 */
package com.dortavik.prime.tracking.pilot.common.rest.interfaces;

public interface ServiceResponse {

    String extractErrorMessage();
}
