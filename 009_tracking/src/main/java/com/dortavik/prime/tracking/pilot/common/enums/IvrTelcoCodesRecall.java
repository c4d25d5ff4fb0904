package com.dortavik.prime.tracking.pilot.common.enums;

/**
 * Call statuses reported back by the IVR provider after which the pilot is called again. The
 * status strings are not named anywhere in this tree; these were chosen when the enum was rebuilt.
 */
public enum IvrTelcoCodesRecall {
  NOT_ANSWERED("NotAnswered"),
  BUSY("Busy"),
  NO_RESPONSE("NoResponse"),
  FAILED("Failed");

  private final String value;

  IvrTelcoCodesRecall(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /** Whether a reported status (compared ignoring case) calls for another call. */
  public static boolean hasValue(String status) {
    if (status == null) {
      return false;
    }
    for (IvrTelcoCodesRecall code : values()) {
      if (code.value.equalsIgnoreCase(status)) {
        return true;
      }
    }
    return false;
  }
}
