/*
 * Where an action came from: GPS data or manual entry.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum ActionSource {
    GPS,
    MANUAL
}
