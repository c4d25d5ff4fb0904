/*
 * One party identified by gstin, the only required field; the location has no @Valid, so its
 * contents are not checked through this class.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class EWBUserDto {

  private String name;

  @NotNull
  private String gstin;

  private EWBLocationDto locationDetailDto;
}
