/*
 * Fixed set of three vehicle duty constants; ordinals follow declaration order.
 */
package com.dortavik.prime.tracking.common.enums;

public enum  VehicleDutyType {
  DRYRUN, POST_TRIP_DRYRUN, MAINTENANCE_TRIP
  ;
}
