/*
 * Three accuracy grades for a client warehouse location, with UNKNOWN declared first.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum ClientWareHouseLocationAccuracy {
  UNKNOWN,
  PERFECT,
  MEDIUM
}
