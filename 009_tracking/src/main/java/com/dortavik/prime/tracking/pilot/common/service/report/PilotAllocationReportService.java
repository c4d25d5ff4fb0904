/*
 * Provides dry-run allocation reports of excess and of shortage over a start-to-end date window.
 */
package com.dortavik.prime.tracking.pilot.common.service.report;

import com.dortavik.prime.tracking.pilot.common.dto.report.ExcessDryRunDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.ShortageDryRunDto;

import java.util.List;

public interface PilotAllocationReportService {

  /**
   * Both methods take the same Long start and end bounds, so one window yields both reports.
   */
  List<ExcessDryRunDto> findExcessDryRunData(Long startDate, Long endDate);

  List<ShortageDryRunDto> findShortageDryRunData(Long startDate, Long endDate);
}
