/*
 * Lists the "Driver" users that currently hold an active access token, each paired with its token
 * string. It runs two queries, one for the users and one for the active tokens. The results are
 * joined in memory by user id.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.converter.app.UserConverter;
import com.dortavik.prime.tracking.pilot.common.dto.app.UserDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.AccessToken;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.UserRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.AccessTokenRepository;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSupportService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotAppSupportServiceImpl implements PilotAppSupportService {

  @Autowired
  AccessTokenRepository accessTokenRepository;

  @Autowired
  UserRepository userRepository;

  @Override
  public List<UserDTO> getAllPilots() {
    List<User> users = userRepository
        .findAllUsersWithActiveAccessToken("Driver", new DateTime().getMillis());
    // If the token query returns several tokens for one user, later ones overwrite earlier ones in
    // the map, so the last token listed is the one reported.
    List<AccessToken> accessTokens = accessTokenRepository.findAllByIsActive(new DateTime());
    Map<Long, AccessToken> tokenMap = new HashMap<>();
    for (AccessToken token : accessTokens) {
      tokenMap.put(token.getUserId(), token);
    }
    List<UserDTO> userDTOs = new ArrayList<>();
    for (User user : users) {
      // A user from the first query is skipped when the token query has no entry for them. The two
      // queries use separately taken timestamps, so only users found by both appear.
      if (tokenMap.containsKey(user.getId())) {
        userDTOs.add(UserConverter
            .convert(user, tokenMap.get(user.getId()).getAccessToken().toString()));
      }
    }
    return userDTOs;
  }
}
