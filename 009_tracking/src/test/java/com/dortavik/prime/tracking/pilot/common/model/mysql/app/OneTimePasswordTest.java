/*
 * Checks isValidNow on a one-time password built from just its active flag, verified value and
 * expiry, turning one condition off at a time.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.junit.Test;

public class OneTimePasswordTest {

  private static OneTimePassword otp(Boolean active, Integer verified, DateTime expiry) {
    OneTimePassword otp = new OneTimePassword();
    otp.setIsActive(active);
    otp.setIsVerified(verified);
    otp.setExpiryTimestamp(expiry);
    return otp;
  }

  @Test
  public void validOnlyWhileActiveUnverifiedAndUnexpired() {
    DateTime later = DateTime.now().plusMinutes(5);
    // The verified field is an Integer: 0 passes as unverified, while 1 makes the password invalid
    // even when it is active and unexpired.
    assertTrue(otp(true, 0, later).isValidNow());
    assertFalse(otp(false, 0, later).isValidNow());
    assertFalse(otp(true, 1, later).isValidNow());
    assertFalse(otp(true, 0, DateTime.now().minusMinutes(1)).isValidNow());
  }
}
