/*
 * Common handover fields shared by create, action and response DTOs. Jackson skips unknown JSON
 * properties.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The generated all-args constructor takes vntId, vehicleNumber, fromUser, toUser, activityId in
 * field order, and subclasses call it positionally.
 */
@AllArgsConstructor
@Builder
@NoArgsConstructor
@Setter
@Getter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseHandoverDto {

  private Long vntId;

  private String vehicleNumber;
  private UserDto fromUser;
  private UserDto toUser;
  private Long activityId;

  /**
   * Leaves vntId null.
   */
  public BaseHandoverDto(Long activityId, UserDto fromUser, UserDto toUser, String vehicleNumber){
    this.activityId = activityId;
    this.fromUser = fromUser;
    this.toUser = toUser;
    this.vehicleNumber = vehicleNumber;
  }

}
