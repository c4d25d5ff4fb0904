/*
 * Returns an access token as a plain string, taking no arguments.
 */
package com.dortavik.prime.tracking.pilot.common.service;

public interface InternalAccessTokenRedisService {

  String getAccessToken();

}
