/*
 * Describes one pilot duty: its creation, expected and actual reporting, confirmation and duty-out
 * times, its reporting and completion nodes, state, activities and a temperature.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
public class PilotDutyDto {

  Long id;

  Long pilotId;

  /**
   * Primitive, so it reads false when unset; Lombok names its accessors isConfirmed() and
   * setConfirmed().
   */
  boolean isConfirmed;

  DateTime expectedReportTimestamp;

  DateTime dutyCreationTimestamp;

  DateTime reportingConfirmedTimestamp;

  DateTime actualReportTimestamp;

  DateTime dutyOutTimestamp;

  /**
   * Boxed, unlike isConfirmed, so it can be null.
   */
  Boolean hasReported;

  NodeDto reportingNode;

  NodeDto completeNode;

  PilotDutyState pilotDutyState;

  List<PilotActivityDto> pilotActivityList;

  Double temperature;
}
