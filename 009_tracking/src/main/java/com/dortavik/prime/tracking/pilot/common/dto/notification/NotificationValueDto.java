package com.dortavik.prime.tracking.pilot.common.dto.notification;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class NotificationValueDto {

  private String value;
  private String color;

  /**
   * The text of the value: StrSubstitutor puts each value into a message through its toString.
   */
  @Override
  public String toString() {
    return value;
  }
}
