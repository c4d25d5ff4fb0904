/*
 * Holds a user's id, name and session start timestamp; Lombok adds getters, setters, both
 * constructors and toString, but no builder.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class UserCashbookSessionDTO {

  private Long userId;
  private String userName;
  private Long startTimestamp;

}
