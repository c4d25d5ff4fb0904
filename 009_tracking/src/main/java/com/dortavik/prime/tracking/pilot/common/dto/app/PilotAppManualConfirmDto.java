/*
 * Holds a pilot's yes-or-no answer about a vehicle, identified by vntId, vehicle number and
 * destination; Lombok generates the accessors and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@AllArgsConstructor
@Getter
@NoArgsConstructor
public class PilotAppManualConfirmDto {
  private Long vntId;
  private String vehicleNumber;
  private String destinationCwh;
  private Boolean answer;
}
