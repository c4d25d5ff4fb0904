/*
 * Enumerates exactly two duty kinds, with no fields or behaviour of their own.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum VehicleDutyType {

  /**
   * Declaration order sets ordinal(): FILLING is 0 and MAINTENANCE is 1.
   */
  FILLING, MAINTENANCE;
}
