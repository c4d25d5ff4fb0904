package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.service.SsoService;
import com.dortavik.prime.tracking.pilot.common.service.SSOSuperTokenFetcherService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Token of the service's own SSO user (login.username / login.password), fetched from the login
 * service on first use and kept until a refresh is forced or the session is reset.
 */
@Service
public class SSOSuperTokenFetcherServiceImpl implements SSOSuperTokenFetcherService {

  private static final Logger log = LoggerFactory.getLogger(SSOSuperTokenFetcherServiceImpl.class);

  @Autowired
  private SsoService ssoService;

  @Value("${login.username}")
  private String loginUserName;

  @Value("${login.password}")
  private String loginPassword;

  private volatile String token;

  @Override
  public void resetUserSession() {
    token = null;
  }

  @Override
  public synchronized String getSsoToken(boolean forceRefresh) {
    if (forceRefresh || null == token) {
      try {
        Response<String> response = ssoService.getUserAccessToken(loginUserName, loginPassword);
        token = null == response ? null : response.getResponse();
      } catch (Exception e) {
        log.error("error fetching sso token", e);
        token = null;
      }
    }
    return token;
  }
}
