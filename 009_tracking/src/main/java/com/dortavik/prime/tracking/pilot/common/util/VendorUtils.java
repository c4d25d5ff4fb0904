package com.dortavik.prime.tracking.pilot.common.util;

import com.dortavik.prime.tracking.pilot.common.context.CommonUserContext;

public final class VendorUtils {

  private VendorUtils() {
  }

  /**
   * The vendor (fleet owner) code of the user of the current request.
   */
  public static String getVendorCode() {
    return CommonUserContext.current().getVendorCode();
  }
}
