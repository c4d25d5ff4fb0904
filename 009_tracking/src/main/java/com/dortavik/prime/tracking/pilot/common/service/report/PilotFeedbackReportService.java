/*
 * Returns one pilot's feedback records between two dates, filtered by a feedback type string.
 */
package com.dortavik.prime.tracking.pilot.common.service.report;

import com.dortavik.prime.tracking.pilot.common.dto.report.FeedbackReportDto;

import java.util.List;

public interface PilotFeedbackReportService {

  List<FeedbackReportDto> pilotFeedbackReportInBetween(
      Long pilotId, Long startDate, Long endDate, String feedbackType);
}
