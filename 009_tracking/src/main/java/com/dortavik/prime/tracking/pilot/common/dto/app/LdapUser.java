/*
 * A directory user's id, name, email and list of groups, with Lombok accessors, toString and both
 * constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class LdapUser {

  private String userId;
  private String name;
  private String email;
  private List<String> groups;

}
