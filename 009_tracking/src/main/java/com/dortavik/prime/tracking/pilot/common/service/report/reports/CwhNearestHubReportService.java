/*
 * Builds a report of the nearest hub for client warehouses from a generic report request.
 */
package com.dortavik.prime.tracking.pilot.common.service.report.reports;

import com.dortavik.prime.tracking.pilot.common.dto.report.GenericReportRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.responseDto.CwhNearestHubDto;

import java.util.List;

public interface CwhNearestHubReportService {

  List<CwhNearestHubDto> getNearestHubReportForClientWareHouse(
      GenericReportRequestDto generateReportRequestDto);
}
