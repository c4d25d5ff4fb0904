/*
 * Lists the validity periods a toll expense row may carry.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum TollValidityType {
  PER_TRIP,
  MONTH_END,
  YEARLY,
  THIRTY_DAY,
}
