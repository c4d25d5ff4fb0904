/*
 * Builds a payout duty-report row for one payout period and sub-period by copying a penalty report
 * DTO's duty, pilot, state, trip and timestamp fields.
 */
package com.dortavik.prime.tracking.pilot.common.converter.payout;

import com.dortavik.prime.tracking.pilot.common.dto.report.PenaltyReportV2Dto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDutyReport;

import org.joda.time.DateTime;

public class PilotPayoutDutyReportConverter {

  /**
   * The period id and sub-period type come from the caller, not the DTO, so the same DTO yields a
   * row tied to whichever payout period the caller names.
   */
  public static PilotPayoutDutyReport convert(PenaltyReportV2Dto pilotDutyReportDto,
      Long periodId, PilotPayoutSubPeriodType subPeriodType) {
    PilotPayoutDutyReport payoutDutyReport = PilotPayoutDutyReport.builder()
        .pilotPayoutPeriodId(periodId)
        .subPeriodType(subPeriodType)
        .pilotDutyId(pilotDutyReportDto.getDutyId())
        .pilotId(pilotDutyReportDto.getPilotId())
        .pilotState(pilotDutyReportDto.getPilotState())
        .pilotStateType(pilotDutyReportDto.getPilotStateType())
        .startTimestamp(pilotDutyReportDto.getStartTime() != null ?
            new DateTime(pilotDutyReportDto.getStartTime()) : null)
        .endTimestamp(pilotDutyReportDto.getEndTime() != null ?
            new DateTime(pilotDutyReportDto.getEndTime()) : null)
        .modifiedEndTimestamp(pilotDutyReportDto.getModifiedEndTime() != null ?
            new DateTime(pilotDutyReportDto.getModifiedEndTime()) : null)
        .modifiedStartTimestamp(pilotDutyReportDto.getModifiedStartTime() != null ?
            new DateTime(pilotDutyReportDto.getModifiedStartTime()) : null)
        .otherDutiesInfo(pilotDutyReportDto.getOtherDutiesInfo())
        .tripIds(pilotDutyReportDto.getTripsIds())
        .noOfTrips(pilotDutyReportDto.getNoOfTrips())
        .expectedReportTimestamp(pilotDutyReportDto.getExpectedReportTime() != null ?
            new DateTime(pilotDutyReportDto.getExpectedReportTime()) : null)
        .build();
    return payoutDutyReport;
  }

}
