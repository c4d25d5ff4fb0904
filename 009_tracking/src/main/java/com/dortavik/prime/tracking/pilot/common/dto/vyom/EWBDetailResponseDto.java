/*
 * Adds one GeneratedEWBdetailDto to the reference, status and cache flag inherited from
 * EWBBaseResponseDto.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class EWBDetailResponseDto extends EWBBaseResponseDto {

  private GeneratedEWBdetailDto details;

}
