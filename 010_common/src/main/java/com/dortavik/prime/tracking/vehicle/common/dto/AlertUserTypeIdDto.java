/*
 * Identifies an alert user by AlertUserType, an id string and a name; each field stays null unless
 * set.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.AlertUserType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlertUserTypeIdDto {

  private AlertUserType userType;
  private String userId;
  private String name;

}
