/*
 * Reaches a feedback service over HTTP through a shared RestTemplate, building every URL from one
 * base property. Analytics and question lookups use GET and unwrap a response envelope. Submission
 * POSTs JSON with the submitting user in a header and parses the reply with Gson. No method lets
 * an exception escape; failures come back as null or false, so callers must treat those values as
 * "no result".
 */
package com.dortavik.prime.tracking.pilot.common.service.external.impl;

import com.google.gson.Gson;
import com.dortavik.prime.tracking.pilot.common.dto.external.FeedbackReportResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.Response;
import com.dortavik.prime.tracking.pilot.common.dto.report.FeedbackAnalyticsResponse;
import com.dortavik.prime.tracking.pilot.common.dto.report.FeedbackResponse;
import com.dortavik.prime.tracking.pilot.common.dto.report.FeedbackResponseWrapper;
import com.dortavik.prime.tracking.pilot.common.service.external.FeedbackExternalService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class FeedbackReportExternalServiceImpl implements FeedbackExternalService {

    /**
     * The methods append "feedback/" with no leading slash, so the base needs a trailing
     * "/".
     */
    @Value("${feedback.internalurl}")
    String FEEDBACK_BASE_URL;

    /**
     * This injection has no qualifier, so it receives the default RestTemplate bean, not a
     * timeout-specific one.
     */
    @Autowired
    RestTemplate restTemplate;

    private static final Logger log = LoggerFactory.getLogger(FeedbackReportExternalServiceImpl.class);

    @Override
    public List<FeedbackAnalyticsResponse> getFeedbackReportBetween(Long startTime, Long endTime, Long feedbackId) {
        // Any missing argument returns null without a request, the same value returned for an
        // error or for no data.
        if (null == startTime || null == endTime || null == feedbackId) {
            return null;
        }
        // For feedbackId 7, start 100 and end 200, the URL becomes the base followed by
        // "feedback/7/analytics?startTimestamp=100&endTimestamp=200"; timestamps are appended as
        // raw numbers with no encoding.
        String url = FEEDBACK_BASE_URL + "feedback/" + feedbackId + "/analytics?startTimestamp="
                + startTime + "&endTimestamp=" + endTime;
        ParameterizedTypeReference<List<FeedbackAnalyticsResponse>> responseType =
                new ParameterizedTypeReference<List<FeedbackAnalyticsResponse>>() {
                };
        try {
            ResponseEntity<FeedbackResponseWrapper> response = restTemplate.exchange(url, HttpMethod.GET, null,
                    new ParameterizedTypeReference<FeedbackResponseWrapper>() {
                    });
            FeedbackResponseWrapper entity = response.getBody();
            // An empty analytics list is reported as null rather than an empty list.
            if (entity == null || CollectionUtils.isEmpty(entity.getResponse())) {
                return null;
            }
            return entity.getResponse();
        } catch (Exception e) {
            log.error("Error occurred while fetching feedback data.  Error: {}", e);
            return null;
        }
    }

    @Override
    public Boolean submitFeedback(Long feedbackId, List<FeedbackReportResponseDto> feedbackResponse,
                                  Long createdBy) {
        // The result has three states: null for missing input, true only for a SUCCESS status, and
        // false for everything else, including errors. createdBy is not checked; String.valueOf
        // turns a null into the header text "null".
        if (null == feedbackId || null == feedbackResponse) {
            return null;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("userId", String.valueOf(createdBy));
        String url = FEEDBACK_BASE_URL + "feedback/" + feedbackId + "/submit";
        HttpEntity<List<FeedbackReportResponseDto>> entity = new HttpEntity<>(feedbackResponse, headers);
        try {
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST,
                    entity, String.class);
            // The reply is read as a String and parsed with Gson into the chatbot
            // FeedbackResponseWrapper, which is a different class from the report wrapper used for
            // analytics.
            com.dortavik.prime.tracking.pilot.common.dto.chatbot.FeedbackResponseWrapper feedbackResponseWrapper =
                    new Gson().fromJson(response.getBody(),
                            com.dortavik.prime.tracking.pilot.common.dto.chatbot.FeedbackResponseWrapper.class);
            // A null parse result or any status other than SUCCESS falls through to false.
            if (null != feedbackResponseWrapper &&
                    feedbackResponseWrapper.getStatus()
                            == com.dortavik.prime.tracking.pilot.common.dto.chatbot.FeedbackResponseWrapper.RequestStatus.SUCCESS) {
                return true;
            }
        } catch (Exception e) {
            log.error("Error occurred while fetching feedback data.  Error: {}", e);
        }
        return false;
    }

    @Override
    public FeedbackResponse getFeedbackByFeedbackId(Long feedbackId) {
        if (null == feedbackId) {
            return null;
        }
        // A null body gives null; otherwise the inner response of the Response envelope is
        // returned, and it may itself be null.
        String url = FEEDBACK_BASE_URL + "feedback/questions/" + feedbackId;
        try {
            ResponseEntity<Response> entity = restTemplate.getForEntity(url, Response.class);
            if (null == entity.getBody()) {
                return null;
            }
            return entity.getBody().getResponse();
        } catch (Exception e) {
            log.error("Error occurred while fetching feedback data.  Error: {}", e);
            return null;
        }
    }
}
