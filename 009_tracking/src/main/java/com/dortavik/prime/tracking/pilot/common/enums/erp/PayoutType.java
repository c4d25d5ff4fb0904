/*
 * Three payout schedules, monthly, hourly or relay, with no attached data.
 */
package com.dortavik.prime.tracking.pilot.common.enums.erp;

public enum PayoutType {
  MONTHLY, HOURLY, RELAY
}
