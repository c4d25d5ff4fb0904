/*
 * Marks a driving event's START or END; no fields or methods.
 */
package com.dortavik.prime.tracking.pilot.common.enums.app;

public enum DrivingEventStatus {
  START,
  END
}
