package com.dortavik.prime.tracking.pilot.common.util;

import java.security.SecureRandom;

public final class AuthenticationHelper {

  private static final SecureRandom RANDOM = new SecureRandom();

  private static final String ALPHANUMERIC =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

  private AuthenticationHelper() {
  }

  /**
   * A one-time password of length decimal digits; leading zeros are kept.
   */
  public static String getRandomOtp(int length) {
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      sb.append(RANDOM.nextInt(10));
    }
    return sb.toString();
  }

  /**
   * A random string of length letters and digits.
   */
  public static String generateRandomPassword(int length) {
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
    }
    return sb.toString();
  }
}
