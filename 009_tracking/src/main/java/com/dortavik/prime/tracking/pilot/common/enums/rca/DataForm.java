/*
 * Three data forms: vehicle, pilot and FIFO data.
 */
package com.dortavik.prime.tracking.pilot.common.enums.rca;

public enum DataForm {
  VEHICLE_DATA,
  PILOT_DATA,
  FIFO_DATA
}
