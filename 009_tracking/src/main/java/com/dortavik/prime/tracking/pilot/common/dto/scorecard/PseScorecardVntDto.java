/*
 * Describes one VNT stop of a journey scorecard: hub, arrival and departure times and pit-stop
 * hold; who created the node and its addition status and reason; the responsible PSE and the
 * driving pilot; the PS-waiting ticket timings; and nested activity, cashbook and UNS lists.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import com.dortavik.prime.tracking.pilot.common.enums.scorecard.NodeAdditionStatus;

import java.util.List;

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
public class PseScorecardVntDto {

  private Long vntId;
  private String hubCode;
  private Long arrivalTime;
  private Long departureTime;
  private Long pitStopHold;
  private Long createdTime;
  private Long createdBy;
  private String createdByEmpCode;
  private String createdByHomeHub;
  private NodeAdditionStatus nodeAdditionStatus;
  private String nodeAdditionReason;
  /**
   * The PSE and the driving pilot are each held as a numeric id plus separate code and name
   * fields. Every setter updates only its own field, so changing one form leaves the others as
   * they were.
   */
  private Long responsiblePSE;
  private String pseCode;
  private String pseName;
  private Long drivingPilot;
  private String drivingPilotCode;
  private String drivingPilotName;
  private String drivingPilotHomeHub;
  private String psWaitingReason;
  private String psWaitingFirstActionBy;
  private Long psWaitingTicketGenerationTime;
  private Long psWaitingTicketFirstActionTime;
  private Long psWaitingTicketActionDuration;
  private List<PseScorecardActivityDto> activityDtoList;
  private List<PseScorecardCashbookDto> cashbookDtoList;
  private List<PseScorecardUNSDto> unsDtoList;

}
