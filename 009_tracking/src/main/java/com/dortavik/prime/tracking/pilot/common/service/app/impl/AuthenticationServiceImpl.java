/*
 * Issues and checks login credentials: one-time passwords kept through one repository, and UUID
 * access tokens kept in a database table with a Redis cache that maps each token to its user.
 * Database lookups and deletes use the token without dashes, while Redis keys are the token string
 * followed by ":token". A cached lookup goes from getUserByAccessTokenFromCache to getUserID to
 * getATByAccessToken, and each step passes the current time to the repository; an unknown token
 * becomes -1 and then null. Revoking tokens deletes database rows first and then the matching
 * Redis keys.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.AccessToken;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.OneTimePassword;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.AccessTokenRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.OneTimePasswordRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.UserAuthenticationRepository;
import com.dortavik.prime.tracking.pilot.common.repository.redis.AccessTokenRedisRepository;
import com.dortavik.prime.tracking.pilot.common.service.app.AuthenticationService;
import com.dortavik.prime.tracking.pilot.common.util.AuthenticationHelper;
import com.dortavik.prime.tracking.pilot.common.util.HelperFunctions;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class AuthenticationServiceImpl implements AuthenticationService {

  private static final Logger log = LoggerFactory.getLogger(AuthenticationServiceImpl.class);

  /**
   * Lifetime that createNewAccessToken applies when the caller passes no expiry.
   */
  public static final int DEFAULT_ACCESSTOKEN_VALIDATION_DURATION_IN_DAYS = 60;
  /**
   * Redis key template where the token string fills the placeholder, so token abc becomes
   * abc:token; evictUserTokenCache fills it with * to build a match pattern.
   */
  private static final String USER_TOKEN_KEY = "%s:token";

  @Autowired private AccessTokenRepository accessTokenRepository;

  @Autowired private AccessTokenRedisRepository accessTokenRedisRepository;

  @Autowired private OneTimePasswordRepository oneTimePasswordRepository;

  @Autowired private UserAuthenticationRepository userAuthenticationRepository;

  @Override
  public void saveOtp(OneTimePassword otpInstance) {
    oneTimePasswordRepository.save(otpInstance);
  }

  @Override
  public OneTimePassword findByOtpKey(String otpKey) {
    // UUID.fromString throws IllegalArgumentException when the key is not a UUID string, so no
    // lookup happens for malformed keys.
    UUID uuid = UUID.fromString(otpKey);
    return oneTimePasswordRepository.findByOtpKey(uuid);
  }

  @Override
  public OneTimePassword createNewOtp(
      String targetId, boolean isMockLogin, int otpLen, DateTime expiryDate) {
    // The new OTP has otpLen characters from AuthenticationHelper and starts active and unverified
    // with zero wrong attempts. Its channel is fixed to SMS and the mock flag is stored as 1 or 0.
    String otpValue = AuthenticationHelper.getRandomOtp(otpLen);
    OneTimePassword otp = new OneTimePassword();
    otp.setOtpKey(UUID.randomUUID());
    otp.setOtpValue(otpValue);
    otp.setOtpChannel("SMS");
    otp.setTargetId(targetId);
    otp.setWrongAttemptCount(0);
    otp.setIsVerified(0);
    otp.setExpiryTimestamp(expiryDate);
    otp.setIsActive(Boolean.TRUE);
    otp.setMockLogin(isMockLogin ? 1 : 0);
    oneTimePasswordRepository.save(otp);
    return otp;
  }

  @Override
  public void setOtpVerified(OneTimePassword otp) {
    // Marking an OTP verified also deactivates it and stamps the verification time, then saves the
    // same instance.
    otp.setIsVerified(1);
    otp.setIsActive(Boolean.FALSE);
    otp.setVerifiedAt(DateTime.now());
    oneTimePasswordRepository.save(otp);
  }

  @Override
  public void deleteOldOtp(String targetId) {
    oneTimePasswordRepository.deleteActiveByUserId(
        HelperFunctions.getCurrentLongMillis(), targetId);
  }

  @Override
  public List<OneTimePassword> getLastFiveOTP() {
    return oneTimePasswordRepository.findTop5OrderByIdDesc();
  }

  @Override
  public boolean invalidateExistingTokens(Long userId) {
    // Tokens are fetched before the delete so their values are still known when clearing Redis
    // entries; a null or empty list skips both steps, and the method returns true in every case.
    List<AccessToken> accessTokens = this.getAccessTokensByUserId(userId);
    if (!CollectionUtils.isEmpty(accessTokens)) {
      this.deleteExistingTokens(userId);

      for (AccessToken accessToken : accessTokens) {
        if (null != accessTokenRedisRepository) {
          accessTokenRedisRepository.delete(
              String.format(USER_TOKEN_KEY, accessToken.getAccessToken().toString()));
        }
      }
    }
    return true;
  }

  @Override
  public boolean deleteExistingTokens(Long userId) {
    Long timeNowMillis = (new DateTime()).getMillis();
    accessTokenRepository.deleteActiveByUserId(timeNowMillis, userId);
    return true;
  }

  @Override
  @Transactional
  public String createNewAccessToken(Long userId, DateTime expireTime, boolean isMockLogin) {
    if (null == expireTime) {
      // A null expiry becomes now plus 60 days, so a call at noon on day 1 expires at noon on day
      // 61.
      expireTime = (new DateTime()).plusDays(DEFAULT_ACCESSTOKEN_VALIDATION_DURATION_IN_DAYS);
    }
    UUID randomUUID = UUID.randomUUID();
    AccessToken newModel = new AccessToken(randomUUID, userId, expireTime, isMockLogin);
    accessTokenRepository.save(newModel);
    // Returned in the dashed UUID form; later lookups and deletes strip the dashes before
    // querying.
    return randomUUID.toString();
  }

  @Override
  @Transactional
  public boolean deleteAccessToken(String accessToken) {
    Long timeNowMillis = (new DateTime()).getMillis();
    // The database delete uses the dash-less form while the Redis key keeps the token exactly as
    // passed, which is how getUserByAccessTokenFromCache builds its key.
    accessTokenRepository.deleteAccessToken(timeNowMillis, accessToken.replace("-", ""));
    if (null != accessTokenRedisRepository) {
      accessTokenRedisRepository.delete(String.format(USER_TOKEN_KEY, accessToken));
    }
    return true;
  }

  @Override
  public User getUserByAccessTokenFromCache(String accessToken) {

    try {
      // On a cache hit the cached User is returned at once; a miss falls through to the database
      // path.
      if (null != accessTokenRedisRepository
          && null != accessTokenRedisRepository.get(String.format(USER_TOKEN_KEY, accessToken))) {
        return accessTokenRedisRepository.get(String.format(USER_TOKEN_KEY, accessToken));
      }

      User user = getUserByAccessToken(accessToken);
      if (null == user) {
        return null;
      } else {
        // Caches the resolved user for 30 minutes and returns it as read back from Redis; a token
        // with no user is never cached, so each repeat of it queries the database again.
        accessTokenRedisRepository.set(
            String.format(USER_TOKEN_KEY, accessToken), user, 30, TimeUnit.MINUTES);
        return accessTokenRedisRepository.get(String.format(USER_TOKEN_KEY, accessToken));
      }
    } catch (Exception exe) {
      // Any exception from Redis or the lookups is logged and reported as null, the same result as
      // an unknown token.
      log.error("Failed to look up user by access token", exe);
      return null;
    }
  }

  @Override
  public void evictUserTokenCache() {
    if (null != accessTokenRedisRepository) {
      // Matches every key ending in :token and deletes them one by one.
      Set<String> keys = accessTokenRedisRepository.getKeys(String.format(USER_TOKEN_KEY, "*"));
      if (!CollectionUtils.isEmpty(keys)) {
        for (String key : keys) {
          accessTokenRedisRepository.delete(key);
        }
      }
    }
  }

  @Override
  public Long getUserID(UUID accessToken) {
    return this.getUserID(accessToken.toString());
  }

  @Override
  public Long getUserID(String accessTokenHex) {
    AccessToken model = this.getATByAccessToken(accessTokenHex);
    if (model == null) {
      // -1 is the not-found value that getUserByAccessToken checks for.
      return -1L;
    } else {
      return model.getUserId();
    }
  }

  private User getUserByAccessToken(String accessToken) {
    Long userId = this.getUserID(accessToken);
    if (-1L == userId) {
      return null;
    } else {
      User user = userAuthenticationRepository.findById(userId);
      return user;
    }
  }

  @Override
  public List<AccessToken> getAccessTokensByUserId(Long userId) {
    return accessTokenRepository.findByUserId(userId, new DateTime());
  }

  @Override
  public AccessToken getATByAccessToken(String accessTokenHex) {
    Long timeNowMillis = (new DateTime()).getMillis();
    // Removing dashes means a dashed UUID string and its plain 32-digit hex form produce the same
    // query.
    accessTokenHex = accessTokenHex.replace("-", "");
    return accessTokenRepository.findByAccessToken(accessTokenHex, timeNowMillis);
  }
}
