/*
 * Five alert categories, from breakdown and puncture to incorrect loading.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum AlertType {
  BREAKDOWN,
  PUNCTURE,
  CHATBOT,
  UNSCHEDULED_STOPPAGE,
  INCORRECT_LOADING
}
