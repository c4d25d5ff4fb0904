/*
 * Whether a PFN request creates a record or updates one.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.pod;

public enum PfnCreateAction {
    CREATE,
    UPDATE
}
