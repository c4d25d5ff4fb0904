/*
 * Links one user string to a list of team strings; Lombok adds a builder alongside getters,
 * setters and both constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class UserGroupIdsDto {

  private String user;
  private List<String> teams;
}
