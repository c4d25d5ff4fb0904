/*
 * Panel error texts as enum constants, each read through getErrorMessage.
 */
package com.dortavik.prime.tracking.pilot.common.constants;

/** Error messages returned to panel users. */
public enum ErrorConstants {
  MANUAL_ACTION_ERROR_MESSAGE("Manual action is disabled for this hub");

  private final String errorMessage;

  ErrorConstants(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
