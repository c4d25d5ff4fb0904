package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.OneTimePasswordDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.UserDTO;
import com.dortavik.prime.tracking.pilot.common.enums.app.ApiVersion;
import com.dortavik.prime.tracking.pilot.common.exception.app.LoginException;

/**
 * Login contract for the pilot app. Every OTP step reports failure through the checked
 * LoginException, so callers must handle it.
 */
public interface PilotAppLoginService {
  /**
   * For a user, generate OTP using given mobile number.
   *
   * @param mobileNumber
   * @param isAppLogin
   * @return OneTimePasswordDTO
   * @throws LoginException
   */
  OneTimePasswordDTO generateOTP(String mobileNumber,
      boolean isAppLogin, String source, ApiVersion apiVersion) throws LoginException;

  /**
   * For a user, generate a test OTP using given mobile number.
   *
   * @param mobileNumber
   * @param isAppLogin
   * @return OneTimePasswordDTO
   * @throws LoginException
   */
  OneTimePasswordDTO generateOTPTest(String mobileNumber,
      boolean isAppLogin, String source, ApiVersion apiVersion) throws LoginException;

  /**
   * For a user, resend OTP using given mobile number.
   *
   * @param mobileNumber
   * @param isAppLogin
   * @return
   * @throws LoginException
   */
  OneTimePasswordDTO resendOTP(String mobileNumber, boolean isAppLogin, String source)
      throws LoginException;

  /**
   * For a user, validate OTP using given OTP dto.
   *
   * @param otpDTO
   * @return UserDTO
   * @throws LoginException
   */
  UserDTO validateUserOTP(OneTimePasswordDTO otpDTO) throws LoginException;

  /**
   * Takes only a token and declares no checked exception, unlike the OTP methods, so callers have
   * no LoginException to handle here.
   */
  void logoutUser(String token);
}
