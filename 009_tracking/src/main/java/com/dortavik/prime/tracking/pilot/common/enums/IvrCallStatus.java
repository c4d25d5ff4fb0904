/*
 * Three IVR call stages: queued, processed, or duty changed.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum IvrCallStatus {
  QUEUED,
  PROCESSED,
  DUTY_CHANGED
}
