/*
 * Checks the one-time password flow of AuthenticationServiceImpl against a mocked repository.
 * createNewOtp builds an OTP and saves it. Marking it verified makes isValidNow false, and so does
 * an expiry that is already past. setUp puts the mock into the service's private field, so every
 * createNewOtp call runs after that wiring.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.OneTimePassword;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.OneTimePasswordRepository;
import com.dortavik.prime.tracking.pilot.common.service.app.impl.AuthenticationServiceImpl;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * OTP rules of the pilot app login: a new OTP is a stored, active, unverified code of the asked
 * length that holds until its expiry; verifying it or letting it expire ends it.
 */
public class PilotAppOtpTest {

  private final OneTimePasswordRepository repository = mock(OneTimePasswordRepository.class);
  private final AuthenticationServiceImpl authenticationService = new AuthenticationServiceImpl();

  @Before
  public void setUp() {
    // The service is built with new rather than by Spring, so the repository is set by reflection.
    // If the field is renamed, setUp fails before any test runs.
    ReflectionTestUtils.setField(authenticationService, "oneTimePasswordRepository", repository);
  }

  @Test
  public void newOtpIsStoredAndValidUntilVerified() {
    OneTimePassword otp =
        authenticationService.createNewOtp("EMP1", false, 4, DateTime.now().plusMinutes(60));

    // Mockito matches the saved argument by equality with the returned OTP, so the object handed
    // back is the one passed to save.
    verify(repository).save(otp);
    assertTrue(otp.getOtpValue().matches("\\d{4}"));
    assertEquals("EMP1", otp.getTargetId());
    // The boolean mock-login argument is stored as an Integer. Here false gives 0, and in the
    // second test true gives 1.
    assertEquals(Integer.valueOf(0), otp.getMockLogin());
    assertEquals(Integer.valueOf(0), otp.getWrongAttemptCount());
    assertTrue(otp.isValidNow());

    // Verifying is the only step between the two validity checks, so verification alone ends the
    // OTP's validity.
    authenticationService.setOtpVerified(otp);
    assertFalse(otp.isValidNow());
    assertEquals(Integer.valueOf(1), otp.getIsVerified());
  }

  @Test
  public void expiredOtpIsNotValidAndMockLoginIsKept() {
    // The expiry is one minute in the past, so the OTP is invalid from creation without any verify
    // step.
    OneTimePassword otp =
        authenticationService.createNewOtp("EMP2", true, 6, DateTime.now().minusMinutes(1));

    assertTrue(otp.getOtpValue().matches("\\d{6}"));
    assertEquals(Integer.valueOf(1), otp.getMockLogin());
    assertFalse(otp.isValidNow());
  }
}
