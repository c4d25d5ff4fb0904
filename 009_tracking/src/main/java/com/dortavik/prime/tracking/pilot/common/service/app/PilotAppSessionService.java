/*
 * Declares access to the current session's pilot, its AccessToken and an app version string. The
 * first two can throw InvalidAccessTokenException.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.AccessToken;

public interface PilotAppSessionService {

  User getSessionPilot() throws InvalidAccessTokenException;

  AccessToken getSessionPilotToken() throws InvalidAccessTokenException;

  String getAppVerison();
}
