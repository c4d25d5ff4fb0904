/*
 * Declares lookups against a feedback service: analytics for a time range, submission of answers
 * by a given user, and fetching a feedback definition by id.
 */
package com.dortavik.prime.tracking.pilot.common.service.external;

import com.dortavik.prime.tracking.pilot.common.dto.external.FeedbackReportResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.FeedbackAnalyticsResponse;
import com.dortavik.prime.tracking.pilot.common.dto.report.FeedbackResponse;

import java.util.List;

public interface FeedbackExternalService {
    List<FeedbackAnalyticsResponse> getFeedbackReportBetween(Long startTime, Long endTime, Long feedbackId);

    Boolean submitFeedback(Long uniqueId, List<FeedbackReportResponseDto> feedbackResponse, Long createdBy);

    FeedbackResponse getFeedbackByFeedbackId(Long feedbackId);
}
