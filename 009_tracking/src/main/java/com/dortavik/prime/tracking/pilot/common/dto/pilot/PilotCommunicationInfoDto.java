/*
 * Plain value holder pairing a pilot id with a language and contact number, built by the Lombok
 * builder or constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class PilotCommunicationInfoDto {
  private Long pilotId;
  private String language;
  private String contactNumber;
}
