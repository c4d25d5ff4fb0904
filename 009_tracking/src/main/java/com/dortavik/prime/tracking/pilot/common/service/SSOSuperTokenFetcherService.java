package com.dortavik.prime.tracking.pilot.common.service;

public interface SSOSuperTokenFetcherService {

  void resetUserSession();

  /**
   * forceRefresh is the caller's switch; resetUserSession takes no arguments.
   */
  String getSsoToken(boolean forceRefresh);
}
