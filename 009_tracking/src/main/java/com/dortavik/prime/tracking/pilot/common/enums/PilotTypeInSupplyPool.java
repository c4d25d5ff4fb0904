/*
 * Splits supply-pool pilots into HOME_ON_DUTY_PILOTS and HOME_REST_PILOTS; the constants carry no
 * data.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum PilotTypeInSupplyPool {
  HOME_ON_DUTY_PILOTS,
  HOME_REST_PILOTS
}
