/*
 * Whether an operation is a loading or an unloading.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum LoadingUnloadingType {
    LOADING, UNLOADING
}
