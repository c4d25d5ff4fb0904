/*
 * Pairs the HistoryTriggerSource of an action with the user who took it, held as a pilot UserDto
 * rather than the model User.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;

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
public class ActivityActionUserDTO {

  private HistoryTriggerSource source;
  private UserDto user;

  /**
   * Converts the model User into a UserDto through that type's constructor, so this DTO never
   * holds the model object itself.
   */
  public ActivityActionUserDTO(HistoryTriggerSource source, User user) {
    this.source = source;
    this.user = new UserDto(user);
  }
}
