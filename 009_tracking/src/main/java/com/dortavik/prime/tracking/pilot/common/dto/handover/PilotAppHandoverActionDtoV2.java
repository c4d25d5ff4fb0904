/*
 * Payload for a handover action sent from the pilot app: the base handover fields plus the action
 * type, the target handover id, its status and type, and a QR check flag. Unknown JSON properties
 * are ignored.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverType;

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
@JsonIgnoreProperties(ignoreUnknown = true)
public class PilotAppHandoverActionDtoV2 extends BaseHandoverDto {

  private PilotDutyActionType actionType;
  private Long handoverId;
  private VehicleAssetHandoverStatus handoverStatus;
  private VehicleAssetHandoverType handoverType;
  /**
   * This is a primitive, so it reads false when the flag is absent from the JSON.
   */
  private boolean qrCheck;
}
