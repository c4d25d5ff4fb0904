/*
 * Supplies an internal bearer token for outgoing calls, keeping it in a Redis-backed repository
 * under a configured key. getAccessToken reads the cached value first. On a miss it calls
 * updateRedisAccessToken, which logs in through the SSO service with the configured username and
 * password and stores the result for seven hours. Any failure to get a token reaches the caller as
 * an IllegalStateException.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.service.SsoService;
import com.dortavik.prime.tracking.pilot.common.repository.redis.InternalAccessTokenRedisRepository;
import com.dortavik.prime.tracking.pilot.common.service.InternalAccessTokenRedisService;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class InternalAccessTokenRedisServiceImpl implements InternalAccessTokenRedisService {

  private static final Logger log = LoggerFactory.getLogger(InternalAccessTokenRedisServiceImpl.class);

  @Autowired
  InternalAccessTokenRedisRepository internalAccessTokenRedisRepository;

  @Autowired
  RestTemplate restTemplate;

  @Autowired
  SsoService ssoService;

  @Value("${login.username}")
  private String loginUserName;
  @Value("${login.password}")
  private String loginPassword;
  @Value("${access.token.redis.key}")
  private String accessTokenRedisKey;

  private static final String BEARER = "Bearer ";

  Marker marker = MarkerFactory.getMarker("ACCESS TOKEN REDIS SERVICE");

  @Override
  public String getAccessToken() {

    // A null here means the key has expired or was never stored, and that is the only case that
    // triggers a fresh SSO login.
    String accessToken = internalAccessTokenRedisRepository.get(accessTokenRedisKey);
    if (null == accessToken) {
      accessToken = updateRedisAccessToken();
      if (null == accessToken) {
        // Reached when the SSO call threw, returned a null response, or carried a null token.
        throw new IllegalStateException("Unable to obtain access token");
      }
    }

    // The result is ready for an Authorization header: a cached token "abc" is returned as "Bearer
    // abc".
    return BEARER + accessToken;
  }

  private String updateRedisAccessToken() {
    String accessToken = null;
    // Every exception is swallowed, including repository write failures, so the returned null is
    // the only failure signal to getAccessToken.
    try {
      Response<String> response = ssoService.getUserAccessToken(loginUserName, loginPassword);
      if (null != response) {
        accessToken = response.getResponse();
        // 25200 seconds is 7 hours, after which the next getAccessToken call logs in again.
        internalAccessTokenRedisRepository.set(accessTokenRedisKey, accessToken,
            25200, TimeUnit.SECONDS);
      }
    } catch (Exception e) {
      log.error(marker, "error fetching token",e);
    }
    return accessToken;
  }
}
