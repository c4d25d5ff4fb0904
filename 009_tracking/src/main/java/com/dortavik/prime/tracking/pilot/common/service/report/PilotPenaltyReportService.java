/*
 * Returns penalty report rows for all pilots between a start and an end date.
 */
package com.dortavik.prime.tracking.pilot.common.service.report;

import com.dortavik.prime.tracking.pilot.common.dto.report.PenaltyReportDto;

import java.util.List;

public interface PilotPenaltyReportService {

  List<PenaltyReportDto> getPenaltyReportForDuration(
      Long startDate, Long endDate);
}
