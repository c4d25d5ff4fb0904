/*
 * Checks that wrapping a user in a UserDto turns the user's numeric role into the expected user
 * type.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

import static org.junit.Assert.assertEquals;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;

import org.junit.Test;

public class UserRoleTest {

  /**
   * Builds a user with only the role set and reads back the type the DTO derives from it.
   */
  private static UserRole typeOf(int role) {
    return new UserDto(User.builder().role(role).build()).getUserType();
  }

  /** The codes the queries give the user table: pilots 2, PSEs 12. */
  @Test
  public void userTypeFollowsTheRoleCodesOfTheQueries() {
    assertEquals(UserRole.PILOT, typeOf(2));
    assertEquals(UserRole.PSE, typeOf(12));
    assertEquals(UserRole.OTHERS, typeOf(1));
  }
}
