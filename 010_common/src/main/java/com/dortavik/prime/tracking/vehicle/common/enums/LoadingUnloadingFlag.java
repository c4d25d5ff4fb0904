/*
 * Marks whether an activity is loading or unloading goods.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum LoadingUnloadingFlag {
    LOADING,
    UNLOADING
}
