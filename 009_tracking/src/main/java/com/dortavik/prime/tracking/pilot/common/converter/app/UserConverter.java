package com.dortavik.prime.tracking.pilot.common.converter.app;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.UserDTO;

/**
 * Builds the pilot app's view of a signed-in user: the user's identity and contact fields with the
 * access token the app sends back on later calls. Callers fill the rest (hub, photo, licence,
 * properties).
 */
public final class UserConverter {

  private UserConverter() {
  }

  /**
   * Null in gives null out.
   */
  public static UserDTO convert(User user, String accessToken) {
    if (null == user) {
      return null;
    }
    UserDTO userDTO = new UserDTO();
    userDTO.setId(user.getId());
    userDTO.setFirstName(user.getFirstName());
    userDTO.setLastName(user.getLastName());
    userDTO.setEmpCode(user.getEmpCode());
    userDTO.setContactNo(user.getContactNo());
    userDTO.setAccessToken(accessToken);
    return userDTO;
  }
}
