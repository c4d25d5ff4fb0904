/*
 * Declares one entry point that builds a report from a generic request DTO.
 */
package com.dortavik.prime.tracking.pilot.common.service.report;

import com.dortavik.prime.tracking.pilot.common.dto.report.GenericReportRequestDto;

import java.util.List;

public interface GenericReportService {

  /**
   * The returned List is raw, so callers must know the element type each report produces.
   */
  List generateReport(GenericReportRequestDto genericReportRequestDto);
}
