/*
 * Data types for pilot app values: AMOUNT, TEXT, DATE, NUMBER and DAYS_HOURS.
 */
package com.dortavik.prime.tracking.pilot.common.enums.app;

public enum PilotAppDataType {
  AMOUNT,
  TEXT,
  DATE,
  NUMBER,
  DAYS_HOURS
}
