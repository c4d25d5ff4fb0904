/*
 * Supplies an access token; the default returns null and ignores validate.
 */
package com.dortavik.prime.tracking.pilot.common.rest.interfaces;

public interface RestClientTokenFetcher {
    default String getToken(boolean validate) {
        return null;
    }
}
