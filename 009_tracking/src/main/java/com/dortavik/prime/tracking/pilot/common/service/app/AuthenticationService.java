/*
 * Contract for the access token lifecycle and for one-time passwords. Tokens can be created,
 * invalidated, deleted and resolved to a user through a cache. Passwords can be created, looked up
 * by key, saved and marked verified, keyed by mobile number.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.AccessToken;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.OneTimePassword;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public interface AuthenticationService {


  boolean deleteExistingTokens(Long user);

  boolean invalidateExistingTokens(Long user);

  boolean deleteAccessToken(String accessToken);

  String createNewAccessToken(Long user, DateTime validTill, boolean invalidatePreviousTokens);

  User getUserByAccessTokenFromCache(String accessToken);

  void evictUserTokenCache();

  Long getUserID(UUID uuid);

  Long getUserID(String userName);

	void deleteOldOtp(String mobileNumber);

	/**
	 * The caller picks both an expiry and a validTill time. The flag controls whether the password
	 * is echoed back in the response.
	 */
	OneTimePassword createNewOtp(String mobileNumber, boolean returnOtpInResponse, int expiry,
			DateTime validTill);

	OneTimePassword findByOtpKey(String otpKey);

	void saveOtp(OneTimePassword otpObj);

	void setOtpVerified(OneTimePassword oneTimePassword);

  List<OneTimePassword> getLastFiveOTP();

	List<AccessToken> getAccessTokensByUserId(Long userId);

	AccessToken getATByAccessToken(String accessToken);
}
