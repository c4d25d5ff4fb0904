/*
 * A pilot-app handover action: base handover fields plus action type, handover id, status, type
 * and a QR check flag.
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

/**
 * The generated all-args constructor covers only this class's five fields.
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PilotAppHandoverActionDto extends BaseHandoverDto {
  private PilotDutyActionType actionType;
  private Long handoverId;
  private VehicleAssetHandoverStatus handoverStatus;
  private VehicleAssetHandoverType handoverType;
  /**
   * A primitive, so it reads false when the JSON omits it.
   */
  private boolean qrCheck;
}
