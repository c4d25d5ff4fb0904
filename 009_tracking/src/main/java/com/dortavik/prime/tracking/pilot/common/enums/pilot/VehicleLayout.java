/*
 * Three tyre layouts: two seven-tyre types and one eleven-tyre type.
 */
package com.dortavik.prime.tracking.pilot.common.enums.pilot;

public enum VehicleLayout {
  SEVEN_TYRE_TYPE_1,
  SEVEN_TYRE_TYPE_2,
  ELEVEN_TYRE;
}
