package com.dortavik.prime.tracking.common.util;

/**
 * Shared values of tracking.common; the system user is the one of pilot.common.
 */
public final class Constants {

  public static final Long SYSTEM_USER =
      com.dortavik.prime.tracking.pilot.common.util.Constants.SYSTEM_USER;

  private Constants() {
  }
}
