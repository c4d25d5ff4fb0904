/*
 * Describes one upload error, placed by serial number, pilot name and column title, with its
 * message.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@Builder
public class PilotPayoutUploadErrorDetailDto {

  private Integer sno;
  private String pilotName;
  private String columnTitle;
  private String errorMessage;

}
