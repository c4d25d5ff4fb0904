/*
 * Holds allocation state for one pilot, with Lombok accessors, an empty constructor, an all-fields
 * constructor and a copy constructor. Both boolean flags start false under the empty constructor.
 * The all-fields constructor takes every value in declared order.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotManagement;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@ToString
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class AutoAllocationDto {

  Long parentHubId;
  PilotState pilotState;
  Long allocatedTillTime;
  NodeDto allocatedTillNode;
  boolean dutyAccepted = false;
  DateTime expectedReportTimestamp;

  boolean isPreviousActivityDryRun = false;
  List<Long> unfavourableTrackings;

  /**
   * This is a shallow copy: the node, timestamp and list references are shared with the source, so
   * changing the copied list also changes the original.
   */
  public AutoAllocationDto(AutoAllocationDto autoAllocationDto) {
    this.parentHubId = autoAllocationDto.getParentHubId();
    this.pilotState = autoAllocationDto.getPilotState();
    this.allocatedTillTime = autoAllocationDto.getAllocatedTillTime();
    this.allocatedTillNode = autoAllocationDto.getAllocatedTillNode();
    this.dutyAccepted = autoAllocationDto.isDutyAccepted();
    this.expectedReportTimestamp = autoAllocationDto.getExpectedReportTimestamp();
    this.isPreviousActivityDryRun = autoAllocationDto.isPreviousActivityDryRun();
    this.unfavourableTrackings = autoAllocationDto.getUnfavourableTrackings();
  }
}
