/*
 * Sources a detention time can be taken from; six bare constants.
 */
package com.dortavik.prime.tracking.pilot.common.enums.payout;

public enum DetentionTimeSource {
  NEXT_ACTIVITY,
  POD_UPLOAD,
  DUTY,
  PSE,
  VEHICLE,
  VC
}
