/*
 * Result of closing a scrapped tyre: success or failure.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.tyreinfo;

public enum ScrapTyreClosureResponseEnum {
    SUCCESS,
    FAILURE
}
