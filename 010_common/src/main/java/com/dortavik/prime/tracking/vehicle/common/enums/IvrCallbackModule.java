/*
 * Module an IVR callback belongs to, such as stoppage or fueling.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum IvrCallbackModule {
    PLACEMENT_ASSURANCE,
    STOPPAGE,
    FUELING
}
