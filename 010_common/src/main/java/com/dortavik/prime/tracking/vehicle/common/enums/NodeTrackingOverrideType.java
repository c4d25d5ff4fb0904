/*
 * Names three node-tracking override kinds as plain constants with no attached behavior.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum NodeTrackingOverrideType {

  BREAKBULK,

  PITSTOP_HOLD,

  TOUCHING_DELAY
}
