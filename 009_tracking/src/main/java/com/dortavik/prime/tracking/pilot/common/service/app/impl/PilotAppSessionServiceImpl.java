/*
 * Resolves who is calling from the headers of the HTTP request bound to the current thread, using
 * Spring's RequestContextHolder. These methods only work while a web request is being handled. The
 * Authorization header value is passed unchanged to the authentication service, either to get the
 * cached user or to get the access token record.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.AccessToken;
import com.dortavik.prime.tracking.pilot.common.service.app.AuthenticationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class PilotAppSessionServiceImpl implements PilotAppSessionService {
  private static final Logger log = LoggerFactory
      .getLogger(PilotAppSessionServiceImpl.class);
  @Autowired
  AuthenticationService authenticationService;

  /**
   * A missing header, an empty header or a token unknown to the cache all end in
   * InvalidAccessTokenException with INVALID_ACCESS_TOKEN, so callers never get null.
   */
  @Override
  public User getSessionPilot() throws InvalidAccessTokenException {
    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
        .getRequestAttributes()).getRequest();
    String accessToken = request.getHeader("Authorization");
    User user = null;
    if (accessToken != null && accessToken.length() > 0) {
      user = authenticationService.getUserByAccessTokenFromCache(accessToken);
    }
    if (null == user) {
      throw new InvalidAccessTokenException(ErrorCode.INVALID_ACCESS_TOKEN);
    }
    return user;
  }

  /**
   * Same header check as getSessionPilot, but it returns the stored token record from
   * getATByAccessToken instead of the cached user.
   */
  @Override
  public AccessToken getSessionPilotToken() throws InvalidAccessTokenException {
    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
        .getRequestAttributes()).getRequest();
    String accessToken = request.getHeader("Authorization");
    AccessToken token = null;
    if (accessToken != null && accessToken.length() > 0) {
      token = authenticationService.getATByAccessToken(accessToken);
    }
    if (null == token) {
      throw new InvalidAccessTokenException(ErrorCode.INVALID_ACCESS_TOKEN);
    }
    return token;
  }

  /**
   * Returns the raw "version" header, or null when it is absent. Nothing is validated and no
   * exception is thrown.
   */
  @Override
  public String getAppVerison() {
    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
        .getRequestAttributes()).getRequest();
    String version = request.getHeader("version");
    return version;
  }
}
