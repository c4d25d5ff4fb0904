// Stand-in for the maker's finance library: keyed one-way encoding of identifiers (only the members this project calls).
package com.dortavik.finance.utils;

import java.nio.charset.StandardCharsets;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionUtils {

  private EncryptionUtils() {
  }

  /**
   * HMAC-SHA256 of the value keyed by the salt, as lowercase hex: the same value and salt always
   * give the same code. Null value gives null.
   */
  public static String hexEncode(String value, String salt) {
    if (value == null) {
      return null;
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(salt.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      byte[] digest = mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot encode value", e);
    }
  }
}
