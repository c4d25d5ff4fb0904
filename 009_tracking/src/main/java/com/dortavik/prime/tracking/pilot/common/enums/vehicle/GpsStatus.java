/*
 * Two-state GPS status, either ON or OFF.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum GpsStatus {
    ON, OFF
}
