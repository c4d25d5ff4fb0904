/*
 * Activity kinds DRY_RUN and TRIP as bare constants with no data.
 */
package com.dortavik.prime.tracking.pilot.common.enums.activity;

public enum ActivityType {
  DRY_RUN,
  TRIP
}
