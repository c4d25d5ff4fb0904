/*
 * Extends the REST client token fetcher with an SSO token getter that takes a forceRefresh flag,
 * plus a session reset.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.rest.interfaces.RestClientTokenFetcher;

public interface SSOSuperTokenFetcherService extends RestClientTokenFetcher {

  void resetUserSession();

  String getSsoToken(boolean forceRefresh);
}
