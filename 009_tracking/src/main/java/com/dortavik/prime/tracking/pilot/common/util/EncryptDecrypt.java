package com.dortavik.prime.tracking.pilot.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts handover data sent to the pilot app (the vehicle's seal number), so the app can check
 * the seal the pilot reads without the number travelling in clear. AES (ECB, PKCS5 padding) with
 * a 128-bit key taken from the SHA-256 of the shared secret; the result is Base64. The secret is
 * the system property prime.seal-number.encryption-key (a local default applies when unset).
 */
public final class EncryptDecrypt {

  private static final String SEAL_NUMBER_ENCRYPTION_KEY_GENERATOR =
      System.getProperty("prime.seal-number.encryption-key", "local-seal-number-key");

  private EncryptDecrypt() {
  }

  /** The shared secret the seal number key is derived from. */
  public static String getSealNumberEncryptionKeyGenerator() {
    return SEAL_NUMBER_ENCRYPTION_KEY_GENERATOR;
  }

  /** Same secret as getSealNumberEncryptionKeyGenerator, under its constant's name. */
  public static String getSEAL_NUMBER_ENCRYPTION_KEY_GENERATOR() {
    return SEAL_NUMBER_ENCRYPTION_KEY_GENERATOR;
  }

  public static String encrypt(String keyGenerator, String plainText) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(keyGenerator.getBytes(StandardCharsets.UTF_8));
      SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, key);
      return Base64.getEncoder()
          .encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Seal number encryption failed", e);
    }
  }
}
