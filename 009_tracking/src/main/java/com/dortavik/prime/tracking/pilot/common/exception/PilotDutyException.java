/*
 * Unchecked exception carrying only a message, for pilot duty failures.
 */
package com.dortavik.prime.tracking.pilot.common.exception;

public class PilotDutyException extends RuntimeException {

  public PilotDutyException(String message) {
    super(message);
  }
}
