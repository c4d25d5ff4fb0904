/*
 * Two-state engine status, either ON or OFF.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum EngineStatus {
    ON, OFF
}
