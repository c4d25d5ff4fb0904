/*
 * Builds the maps and DTOs that the pilot chatbot endpoints return, from trip, payout, activity
 * and ticket data. Results are either plain maps keyed by fixed strings or ChatBotResponse
 * envelopes that carry a numeric code and a status name. Request and ticket metadata arrive as
 * JSON strings. TicketMetaDataConverter turns them into string maps, from which language, title,
 * URLs, answers and ticket status are read. TranslationService supplies localized failure text for
 * breakdown and puncture alerts. The only fields are the logger and the two injected
 * collaborators, so the methods can be called in any order.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.PseProfileDTO;
import com.dortavik.prime.tracking.pilot.common.dto.Response;
import com.dortavik.prime.tracking.pilot.common.dto.chatbot.ChatBotRequest;
import com.dortavik.prime.tracking.pilot.common.dto.chatbot.ChatBotResponse;
import com.dortavik.prime.tracking.pilot.common.dto.payout.chatbot.ChatbotMonthlyPerformanceDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.chatbot.ChatbotPayoutDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.ChatbotReportDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.TripTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.TicketStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Translation;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.chatbot.ChatBot;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class PilotChatBotConverter {

  private static final Logger log = LoggerFactory.getLogger(PilotChatBotConverter.class);
  @Autowired
  TranslationService translationService;

  @Autowired
  TicketMetaDataConverter ticketMetaDataConverter;

  /**
   * Returns null instead of an empty map when the list is null or empty, so callers tell "no
   * profiles" apart by null. Otherwise the whole list is placed under the single key "pseData".
   */
  public Map<String, Object> convertResponsiblePseListMap(List<PseProfileDTO> pseProfileDTOS) {
    Map<String, Object> pseDetailListMap = new HashMap<String, Object>();
    if (CollectionUtils.isEmpty(pseProfileDTOS)) {
      return null;
    }
    pseDetailListMap.put("pseData", pseProfileDTOS);
    return pseDetailListMap;
  }


  /**
   * A null map is the failure signal: it gives code 500 with FAILURE status and no data. Any
   * non-null map, even an empty one, gives 200 with SUCCESS status and becomes the data. The
   * conversation and session ids are copied in both cases.
   */
  public ChatBotResponse convertChatbotHttpResponseDto(Map<String, Object> responseMap, Long conversationId, Long sessionId) {
    ChatBotResponse chatBotResponse = new ChatBotResponse();
    chatBotResponse.setSessionId(sessionId);
    chatBotResponse.setConversationId(conversationId);
    if (null == responseMap) {
      chatBotResponse.setCode(500);
      chatBotResponse.setStatus(Response.RequestStatus.FAILURE.name());
    } else {
      chatBotResponse.setCode(200);
      chatBotResponse.setStatus(Response.RequestStatus.SUCCESS.name());
      chatBotResponse.setData(responseMap);
    }
    return chatBotResponse;
  }

  public ChatBotResponse convertPilotAppResponseDto(Boolean isSuccess, ChatBotRequest request) {
    ChatBotResponse chatBotResponse = new ChatBotResponse();
    // Language is read from the "language" key of the request's metadata JSON. It stays "en" when
    // the metadata is absent or has no such key.
    String language = null;
    if (request.getMetaData() != null) {
      language = ticketMetaDataConverter.parseStringToMap(request.getMetaData()).get(
          "language");
    }
    if (language == null){
      language ="en";
    }
    chatBotResponse.setSessionId(request.getSessionId());
    chatBotResponse.setConversationId(request.getConversationId());

    if (!isSuccess) {
      chatBotResponse.setCode(500);
      chatBotResponse.setStatus(Response.RequestStatus.FAILURE.name());
      // Only BREAKDOWN and PUNCTURE failures get an error message; other failures carry just code
      // 500 and FAILURE status. The message is the translation of "no vehicle associated" into the
      // request language, or that English text when no translation is found.
      if(request.getAlertType() != null && (request.getAlertType().equals(AlertType.BREAKDOWN) || request.getAlertType().equals(AlertType.PUNCTURE))){
        Translation translation = translationService.getTranslation("no vehicle associated",language);
        if(null != translation){
          chatBotResponse.setErrorMessage(translation.getTranslation());
        }
    else {
      chatBotResponse.setErrorMessage("no vehicle associated");
      }
        }
    } else {
      chatBotResponse.setCode(200);
      chatBotResponse.setStatus(Response.RequestStatus.SUCCESS.name());
    }

    return chatBotResponse;
  }

  /**
   * Fills the map only when all four inputs are non-null; if any one is null the returned map is
   * empty. Trip details supply times, frequency, total value and kilometres. The other three
   * inputs supply detail lists, each added only when present, plus their counts or amounts.
   */
  public Map<String, Object> convertChatBotMonthPerformanceDataDto(ChatbotMonthlyPerformanceDto recentTripDetailsForChatBot,
                                                             ChatbotMonthlyPerformanceDto notConfirmed,
                                                             ChatbotMonthlyPerformanceDto lateReported,
                                                             ChatbotMonthlyPerformanceDto recentCashbookDebitsForChatBot){
    Map<String, Object> data = new HashMap<>();
    // amountSum takes notConfirmed's total value, or 0 when it is missing. It is published as
    // "dutyAbsentFrequency", so that key carries a total value, not notConfirmed's frequency.
    int amountSum = 0;
    if(null != notConfirmed && null != notConfirmed.getTotalValue()){
      amountSum = notConfirmed.getTotalValue();
    }
    if(recentTripDetailsForChatBot != null && notConfirmed != null && lateReported != null && recentCashbookDebitsForChatBot != null){
      // Times are shifted by +05:30
      if(recentTripDetailsForChatBot.getStartTime() != null){
        // Example: a start time of 10:00 is emitted as 15:30.
        data.put("startTime", recentTripDetailsForChatBot.getStartTime().plusHours(5).plusMinutes(30));
      }
      else {
        // This branch stores null, so the "startTime" key is still present and marked empty rather
        // than missing; "endTime" below works the same way.
        data.put("startTime", recentTripDetailsForChatBot.getStartTime());
      }
      if(recentTripDetailsForChatBot.getEndTime() != null){
        data.put("endTime", recentTripDetailsForChatBot.getEndTime().plusHours(5).plusMinutes(30));
      }
      else{
        data.put("endTime", recentTripDetailsForChatBot.getEndTime());
      }
      data.put("frequency", recentTripDetailsForChatBot.getFrequency());
      data.put("totalValue", recentTripDetailsForChatBot.getTotalValue());
      if(null != notConfirmed.getDetails()){
        data.put("detailsDutyAbsent", notConfirmed.getDetails());
      }
      if(null != lateReported.getDetails()){
        data.put("detailsLateReporting", lateReported.getDetails());
      }
      if(null != recentCashbookDebitsForChatBot.getDetails()){
        data.put("detailsCashBookDeduction", recentCashbookDebitsForChatBot.getDetails());
      }
      data.put("dutyAbsentFrequency", amountSum);
      data.put("lateReportedFrequency", lateReported.getFrequency());
      data.put("cashBookDeductionAmount",
          recentCashbookDebitsForChatBot.getTotalValue());
      // intValue drops any fractional part of the distance, so 123.9 km would be reported as 123.
      data.put("totalKm", recentTripDetailsForChatBot.getDistance().intValue());
    }
    return data;
  }

  /**
   * A null payout gives an empty map. A phase counts as processed when its processed date is
   * non-null. Its date is then emitted as getMillis milliseconds; otherwise the date key holds
   * null.
   */
  public Map<String, Object> convertProcessLastPayoutDto(ChatbotPayoutDetailsDto payout) {
    Map<String, Object> data = new HashMap<>();
    if (null != payout) {
      data.put("payoutId", payout.getPilotPayoutId());
      Boolean isPayoutProcessedPhase1 = payout.getPhase1ProcessedDate() == null ? Boolean.FALSE : Boolean.TRUE;
      data.put("isPayoutProcessedPhase1", isPayoutProcessedPhase1);
      data.put("phase1Amount", payout.getPhase1Amount());

      Boolean isPayoutProcessedPhase2 = payout.getPhase2ProcessedDate() == null ? Boolean.FALSE : Boolean.TRUE;
      data.put("isPayoutProcessedPhase2", isPayoutProcessedPhase2);
      data.put("phase2Amount", payout.getPhase2Amount());
      data.put("payoutHoldReason1", payout.getPhase1HoldReason());
      data.put("payoutHoldReason2", payout.getPhase2HoldReason());
      if (isPayoutProcessedPhase1) {
        data.put("processedDatePhase1", payout.getPhase1ProcessedDate().getMillis());
        data.put("message1", null);
      } else {
        data.put("processedDatePhase1", null);
      }
      if (isPayoutProcessedPhase2) {
        data.put("processedDatePhase2", payout.getPhase2ProcessedDate().getMillis());
      } else {
        data.put("processedDatePhase2", null);
      }
      // totalPayAmount is left out entirely when absent, while penalty, pay days and deduction
      // below fall back to 0. Consumers must handle both a missing key and a zero value.
      if (null != payout.getPayableAmountWoDeductions()) {
        data.put("totalPayAmount", payout.getPayableAmountWoDeductions());
      }
      if (null != payout.getPenalty()) {
        data.put("totalPenalty", payout.getPenalty());
      } else {
        data.put("totalPenalty", 0);
      }
      if (null != payout.getPayDays()) {
        data.put("totalPayDays", payout.getPayDays());
      } else {
        data.put("totalPayDays", 0);
      }
      if (null != payout.getDeduction()) {
        data.put("totalDeduction", payout.getDeduction());
      } else {
        data.put("totalDeduction", 0);
      }
      if (null != payout.getPayoutEndDate()) {
        data.put("payoutEndDate", payout.getPayoutEndDate());
      } else {
        data.put("payoutEndDate", null);
      }
    }
    return data;
  }


  /**
   * When the trip tracking or the activity is missing, the map holds only a "Reason" saying no
   * vehicle is assigned. Callers can detect that case by the missing "vehicleNumber". Otherwise it
   * carries vehicle, trip, route and position fields, and "Reason" holds a confirmation prompt.
   */
  public Map<String, String> convertMostRecentActivityInProgressAndPlannedMap(PilotActivity pilotActivity,
      TripTrackingDto tripTrackingDto, String userName, ClientBusinessType buisnessType) {
    Map<String, String> result = new HashMap<>();

    if (null == tripTrackingDto || null == pilotActivity) {
      log.info("Getting recent pilotActivity or tripTrackingDto is null");
      result.put("Reason", "You are not assigned on any vehicle");
      return result;
    }

    result.put("vehicleNumber", pilotActivity.getVehicleNumber());
    result.put("activityId", String.valueOf(pilotActivity.getId()));
    result.put("clientCode", tripTrackingDto.getClientCode());
    // Null business type, trip status and journey type are written as "NA"; the other string
    // fields are copied as they are and may be null.
    result.put("buisnessType", buisnessType == null ? "NA" : buisnessType.name());
    result.put("pitstopCode", tripTrackingDto.getNearestPitstop());
    result.put("tripCode", tripTrackingDto.getTripCode());

    result.put("tripStatus", tripTrackingDto.getTripStatus() == null ? "NA" : tripTrackingDto.getTripStatus().name());
    result.put("tripType", tripTrackingDto.getJourneyType() == null ? "NA" : tripTrackingDto.getJourneyType().name());

    result.put("nextPitstop", tripTrackingDto.getNextPitstop());
    result.put("previousPitstop", tripTrackingDto.getPrevPitstop());
    result.put("routeSequence", tripTrackingDto.getRouteSeq());
    // Joins the previous and next pitstop, for example "P1 - P2". String concatenation writes a
    // null side as the text "null".
    result.put("section", tripTrackingDto.getPrevPitstop() + " - " + tripTrackingDto.getNextPitstop());
    result.put("vehicleType", tripTrackingDto.getDisplayVehicleType());
    result.put("createdBy", userName);

    // Latitude and longitude keys are added only when present, as their String.valueOf text.
    if (null != tripTrackingDto.getLocationLatitude()) {
      result.put("latitude", String.valueOf(tripTrackingDto.getLocationLatitude()));
    }
    if (null != tripTrackingDto.getLocationLongitude()) {
      result.put("longitude", String.valueOf(tripTrackingDto.getLocationLongitude()));
    }
    result.put("Reason", "Please confirm if you want to inform the issue to the Tyre/Maintenance Desk");
    return result;
  }

  /**
   * Builds one report row from a ticket record, a feedback record, or both. The user id comes from
   * the ticket, or from the feedback when there is no ticket. When that id is not in userMap, the
   * method returns null.
   */
  public ChatbotReportDto convertChatbotReportDto(ChatBot ticketChatbotDto, ChatBot feedbackChatbotDto,
                                                  Map<Long, User> userMap) {
    Long userId;
    if (null == ticketChatbotDto) {
      userId = feedbackChatbotDto.getUserId();
    } else {
      userId = ticketChatbotDto.getUserId();
    }
    User user = userMap.get(userId);
    if (null != user) {
      ChatbotReportDto chatbotReportDto = ChatbotReportDto.builder().pilotName(user.getNameDetailsFromUser())
          .pilotCode(user.getEmpCode()).parentHub(user.getCurrentLocation()).build();
      if (ticketChatbotDto != null) {
        Map<String, String> metaData = ticketMetaDataConverter.parseStringToMap(ticketChatbotDto.getMetadata());
        chatbotReportDto.setCategory(metaData.get("title"));
        chatbotReportDto.setLanguage(metaData.get("language"));
        // Prefers the image URL and falls back to the recording URL.
        chatbotReportDto.setUrl(
            metaData.get("imageUrl") == null ? metaData.get("recordingUrl") : metaData.get("imageUrl"));
        // The ticket status stored on the record wins; the metadata's "ticketStatus" is used only
        // when the record's status is null.
        String ticketStatus = Optional.ofNullable(ticketChatbotDto.getTicketStatus()).orElse(metaData.get("ticketStatus"));
        chatbotReportDto.setTicketStatus(ticketStatus);
        chatbotReportDto.setConversationId(ticketChatbotDto.getConversationId());
        // The close time is the last-updated time only when the status equals the CLOSED value;
        // otherwise it falls back to the creation time. The TAT runs from creation to last update
        // whatever the status.
        chatbotReportDto.setTicketCloseTime(TicketStatus.CLOSED.getValue().equals(ticketStatus) ?
            ticketChatbotDto.getLastUpdatedTimestamp().getMillis() :
            ticketChatbotDto.getCreatedTimestamp().getMillis());
        chatbotReportDto.setTicketRaisedTime(ticketChatbotDto.getCreatedTimestamp().getMillis());
        chatbotReportDto.setTicketTATInHrs(TimeUtilsPrime.getHrs(ticketChatbotDto.getCreatedTimestamp(),
            ticketChatbotDto.getLastUpdatedTimestamp()));
      } else if (feedbackChatbotDto != null) {
        // A feedback-only row gets placeholder values, and its ticket status ends up as "NO
        // TICKET".
        chatbotReportDto.setCategory("Feedback");
        chatbotReportDto.setLanguage("NA");
        chatbotReportDto.setUrl("NA");
        chatbotReportDto.setTicketStatus("NA");
        chatbotReportDto.setConversationId(feedbackChatbotDto.getConversationId());
        chatbotReportDto.setTicketStatus("NO TICKET");
      }
      // Feedback fields are added whenever feedback exists. Its conversation id then replaces the
      // ticket's, so a row with both records carries the feedback's conversation id.
      if (feedbackChatbotDto != null) {
        Map<String, String> metaData = ticketMetaDataConverter.parseStringToMap(feedbackChatbotDto.getMetadata());
        chatbotReportDto.setPilotFeedbackId(feedbackChatbotDto.getTagId());
        chatbotReportDto.setFeedbackResponse(metaData.get("answer"));
        chatbotReportDto.setPilotFeedbackQuestionText("Are you satisfied with response");
        chatbotReportDto.setConversationId(feedbackChatbotDto.getConversationId());
      }
      return chatbotReportDto;
    }
    return null;
  }
}
