/*
 * Identifies a session's user by id, employee code and email. Lombok adds a builder, accessors and
 * both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserSessionDto {

  private Long userId;
  private String empCode;
  private String email;

}
