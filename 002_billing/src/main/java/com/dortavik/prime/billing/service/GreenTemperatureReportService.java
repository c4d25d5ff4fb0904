/*
 * Declares listing trip ids still waiting on a temperature report, registering a report URL for a
 * trip, and reading that URL back.
 */
package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.dto.GreenReportDto;

import java.util.List;

public interface GreenTemperatureReportService {

  List<Long> getTripsWithPendingTemperatureReport();

  void registerUrlForReport(Long tripBookId, GreenReportDto greenReportDTO);

  String getReportUrl(Long tripBookId);
}
