/*
 * Response body that carries only a message string, with Lombok accessors, toString and both
 * constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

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
public class BaseResponseDto {

  private String message;

}
