/*
 * Checked exception whose error code is DEVICE_NOT_FOUND for both constructors, including the one
 * given a custom message.
 */
package com.dortavik.prime.tracking.pilot.common.exception.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.ErrorCode;

public class DeviceNotFoundException extends Exception {
  public ErrorCode errorCode = ErrorCode.DEVICE_NOT_FOUND;

  public DeviceNotFoundException() {
    super(ErrorCode.DEVICE_NOT_FOUND.getErrorMsg());
  }

  public DeviceNotFoundException(String message) {
    super(message);
  }
}
