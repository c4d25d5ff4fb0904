/*
 * Builds a pilot feedback report for a time window, emails it as a spreadsheet and returns its
 * rows. Answers come from the external feedback service, and each answer's creator is resolved
 * through UserService. The VehicleNodeTrackingId in each answer's metadata is resolved to a
 * vehicle number through VehicleTrackingTriggerService. Answers without a numeric tracking id are
 * dropped before the vehicle lookup, and a missing user or vehicle falls back to "NA". Every early
 * exit returns an empty list and sends no mail.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.report;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.report.FeedbackAnalyticsResponse;
import com.dortavik.prime.tracking.pilot.common.dto.report.FeedbackReportDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.service.EmailService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.external.FeedbackExternalService;
import com.dortavik.prime.tracking.pilot.common.service.report.PilotFeedbackReportService;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;
import com.dortavik.prime.tracking.pilot.common.util.excel.GenericReportGeneratorImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotFeedbackReportServiceImpl implements PilotFeedbackReportService {

    private static final Logger log = LoggerFactory.getLogger(PilotFeedbackReportServiceImpl.class);

    @Autowired
    FeedbackExternalService feedbackExternalService;

    @Autowired
    EmailService emailService;

    @Autowired
    UserService userService;

    @Autowired
    VehicleTrackingTriggerService vehicleTrackingTriggerService;

    /**
     * Requires startTime, endTIme and receiverEmailId; feedbackId is not checked, is passed
     * straight to the feedback service, and is copied into every row as given rather than read
     * from the answers.
     */
    @Override
    public List<FeedbackReportDto> pilotFeedbackReportInBetween(Long startTime, Long endTIme, Long feedbackId,
                                                               String receiverEmailId) {

        List<FeedbackReportDto> feedbackReportDtoList = new ArrayList<>();

        //precondition check
        if(null == startTime || null == endTIme || null == receiverEmailId) {
            log.info("All fields are important");
            return new ArrayList<>();
        }

        // Windows longer than 30 days, as counted by TimeUtilsPrime.getDays, are refused before
        // the feedback service is called.
        if(TimeUtilsPrime.getDays(new DateTime(startTime), new DateTime(endTIme)) > 30) {
            log.info("Time range must be in 30 days");
            return new ArrayList<>();
        }

        //get feedback report data (question answer)
        List<FeedbackAnalyticsResponse> feedbackReportResponseList = feedbackExternalService
                .getFeedbackReportBetween(startTime, endTIme, feedbackId);

        if(null == feedbackReportResponseList) {
            log.error("Feedback external api getting null");
            return new ArrayList<>();
        }

        // User ids are collected from all answers, including those the tracking-id filter below
        // removes, so the user lookup can cover users who never appear in the report; duplicate
        // ids are passed on as they are.
        List<Long> userIds = feedbackReportResponseList.stream().map(x -> x.getAnswer().getCreatedBy())
                .collect(Collectors.toList());

        Map<Long, User> userMap =  userService.getUserMap(userIds);

        //ignore those which don't have a vehicle node tracking id in the metadata
        feedbackReportResponseList = feedbackReportResponseList.stream().filter(x ->
                isNumericTrackingId(x.getAnswer().getMetadata().get("VehicleNodeTrackingId"))
        ).collect(Collectors.toList());

        // Only values that parse as a Long are kept by the filter above, so every remaining value
        // parses here.
        List<Long> pilotTrackingIds = feedbackReportResponseList.stream()
                .map(x -> Long.valueOf(x.getAnswer()
                        .getMetadata().get("VehicleNodeTrackingId"))).collect(Collectors.toList());

        // Reached when no answer carries a parseable tracking id; in that case the vehicle service
        // is not called and no email is sent.
        if(CollectionUtils.isEmpty(pilotTrackingIds)) {
            log.error("PilotTrackingIds external api getting null");
            return new ArrayList<>();
        }

        //get vehicle tracking data for the vehicle node tracking ids
        List<VehicleNodeTrackingDto> vehicleNodeTrackingDtos = vehicleTrackingTriggerService
                .getVehicleTrackingInfo(pilotTrackingIds);

        // Collectors.toMap throws IllegalStateException if the vehicle service returns two entries
        // with the same id; ids missing from its result simply give null lookups below.
        Map<Long, VehicleNodeTrackingDto> vehicleNodeTrackingDtoMap = vehicleNodeTrackingDtos.stream()
                .collect(Collectors.toMap(x -> x.getId(), x -> x));

        feedbackReportResponseList.forEach(feedbackResponse -> {
            User user = userMap.get(feedbackResponse.getAnswer().getCreatedBy());
            VehicleNodeTrackingDto vehicleNodeTrackingDTO = vehicleNodeTrackingDtoMap.get(Long.valueOf(feedbackResponse
                    .getAnswer().getMetadata().get("VehicleNodeTrackingId")));

            // Each field stays "NA" when its lookup misses, so every kept answer still yields a
            // row; the pilot name is joined as "First - Last".
            String pilotCode = "NA", pilotName = "NA", parentHub = "NA", vehicleNumber  ="NA";
            if(null != user) {
                pilotCode = user.getEmpCode();
                pilotName = user.getFirstName() + " - " + user.getLastName();
                parentHub = user.getCurrentLocation();
            }

            if(null != vehicleNodeTrackingDTO) {
                vehicleNumber = vehicleNodeTrackingDTO.getVehicleNumber();
            }

            // PilotTrackingId is copied from the metadata as a raw string without any parsing,
            // unlike VehicleNodeTrackingId, which passed the numeric filter.
            feedbackReportDtoList.add(FeedbackReportDto.builder()
                    .answer(feedbackResponse.getAnswer().getAnswerText())
                    .feedbackId(feedbackId)
                    .inputType(feedbackResponse.getQuestion().getInputType())
                    .question(feedbackResponse.getQuestion().getText())
                    .answer(feedbackResponse.getAnswer().getAnswerText())
                    .PilotTrackingId(feedbackResponse.getAnswer().getMetadata().get("PilotTrackingId"))
                    .VehicleNodeTrackingId(feedbackResponse.getAnswer().getMetadata().get("VehicleNodeTrackingId"))
                    .pilotCode(pilotCode)
                    .pilotName(pilotName)
                    .pilotParentHub(parentHub)
                    .submissionTimeStamp(feedbackResponse.getAnswer().getCreatedTimestamp())
                    .vehicleNumber(vehicleNumber)
                    .build());
        });

        // Because an empty tracking-id list returns earlier, the mailed sheet always holds at
        // least one row, and the same rows written to it are returned to the caller.
        SXSSFWorkbook wb = new SXSSFWorkbook();
        GenericReportGeneratorImpl.write(wb.createSheet("Pilot feedback report"), FeedbackReportDto.class,
                feedbackReportDtoList);
        emailService.sendMail(Collections.singletonList(receiverEmailId),
                "report", "Pilot feedback report", "PFA", wb);

        return feedbackReportDtoList;
    }

    /**
     * Decides whether a metadata value can be parsed by Long.valueOf, so the later parsing cannot
     * throw: "123" and "-5" pass, while null, "12a" and " 12" with a leading space fail.
     */
    private static boolean isNumericTrackingId(String value) {
        if (value == null) {
            return false;
        }
        try {
            Long.valueOf(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
