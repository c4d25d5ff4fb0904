package com.dortavik.prime.tracking.pilot.common.repository.mysql.custom;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A user's display name, employee code and home pitstop (current location), as the dry-run
 * report queries read them from the User table.
 */
@Getter
@AllArgsConstructor
public class UserInfo {

  private String name;
  private String empCode;
  private String homePs;

}
