/*
 * Extends node in/out timing with the ids of the activities on either side and a start and end
 * latitude and longitude.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import com.dortavik.prime.tracking.pilot.common.dto.app.NodeInOutInfoDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class PilotPayoutDetentionNodeInOutInfoDto extends NodeInOutInfoDto {
  private Long previousActivityId;
  private Long nextActivityId;
  private Double startLatitude;
  private Double startLongitude;
  private Double endLatitude;
  private Double endLongitude;

  /**
   * Copies only the actual start and end times with their sources and the manual start and end
   * times from the given info, which must not be null; the coordinates stay null until set through
   * setters.
   */
  public PilotPayoutDetentionNodeInOutInfoDto(
      NodeInOutInfoDto nodeInOutInfoDto, Long previousActivityId, Long nextActivityId) {
    this.previousActivityId = previousActivityId;
    this.nextActivityId = nextActivityId;

    this.actualStartTime = nodeInOutInfoDto.getActualStartTime();
    this.actualStartTimeSource = nodeInOutInfoDto.getActualStartTimeSource();
    this.actualEndTime = nodeInOutInfoDto.getActualEndTime();
    this.actualEndTimeSource = nodeInOutInfoDto.getActualEndTimeSource();
    this.manualStartTime = nodeInOutInfoDto.getManualStartTime();
    this.manualEndTime = nodeInOutInfoDto.getManualEndTime();
  }
}
