/*
 * Serves a pilot mobile app chat bot. It turns chat actions into tickets, feedback submissions and
 * data lookups, and it reads back ticket history, closure feedback and scrap tyre state stored on
 * ChatBot rows. executeAction is the main entry: it dispatches on the request's action string to
 * private handlers, and PilotChatBotConverter wraps their results. Ticket flows parse the
 * request's metadata string into a map, enrich it, store it on a ChatBot row keyed by conversation
 * id and tag, and send a TicketDto2 to TicketingService. A separate path builds a feedback report
 * for a bounded interval, writes it to a workbook and passes it to an email service.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.aws.commons.exception.S3Error;
import com.dortavik.aws.commons.exception.S3UploadException;
import com.dortavik.aws.commons.service.S3Service;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.converter.ErrorCodeMessageConverter;
import com.dortavik.prime.tracking.pilot.common.converter.PilotChatBotConverter;
import com.dortavik.prime.tracking.pilot.common.converter.TicketMetaDataConverter;
import com.dortavik.prime.tracking.pilot.common.dto.AlertUserTypeIdDto;
import com.dortavik.prime.tracking.pilot.common.dto.TicketDto2;
import com.dortavik.prime.tracking.pilot.common.dto.app.ChatBotTicketHistory;
import com.dortavik.prime.tracking.pilot.common.dto.app.TicketConversationDto;
import com.dortavik.prime.tracking.pilot.common.dto.chatbot.ChatBotRequest;
import com.dortavik.prime.tracking.pilot.common.dto.chatbot.ChatBotResponse;
import com.dortavik.prime.tracking.pilot.common.dto.chatbot.TicketClosureFeedbackRequest;
import com.dortavik.prime.tracking.pilot.common.dto.external.FeedbackAnswerDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.FeedbackReportResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.OptionDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.ChatbotReportDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.FeedbackResponse;
import com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.TripTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.AlertTicketChangeType;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;
import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDisplayKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.ChatBotClientType;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.ChatBotTagType;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.TicketStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.chatbot.ChatBot;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.AlertCommonService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.ChatBotService;
import com.dortavik.prime.tracking.pilot.common.service.ClientService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.TicketingService;
import com.dortavik.prime.tracking.pilot.common.service.UserProfileService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.ConversationBuilderService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotChatBotService;
import com.dortavik.prime.tracking.pilot.common.service.asset.PilotAssetTrackingApiService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.ExpenseAccountablePilotService;
import com.dortavik.prime.tracking.pilot.common.service.external.FeedbackExternalService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutChatbotService;
import com.dortavik.prime.tracking.pilot.common.util.HttpRequestUtils;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;
import com.dortavik.prime.tracking.pilot.common.util.excel.GenericReportGeneratorImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class PilotChatBotServiceImpl implements PilotChatBotService {

    private static final Logger log = LoggerFactory.getLogger(PilotChatBotServiceImpl.class);

    /**
     * Prefixed to several log lines by string concatenation. Its name is also passed to
     * TicketingService as the caller name whenever a ticket is created or changed.
     */
    private static Marker marker = MarkerFactory.getMarker("PILOT CHAT BOT SERVICE");

    /**
     * This base URL and the bucket below come from application properties and are used only for
     * the S3 upload in uploadMultiMedia.
     */
    @Value("${aws.s3.dortavik.baseURL}")
    private String baseURL;

    @Value("${aws.s3.dortavik.pilotchatbot.bucketName}")
    private String bucketName;

    @Autowired
    S3Service s3Service;

    @Autowired
    TicketingService ticketingService;

    @Autowired
    ChatBotService chatBotService;

    @Autowired
    FeedbackExternalService feedbackExternalService;

    @Autowired
    PilotPayoutChatbotService pilotPayoutChatbotService;

    @Autowired
    AlertCommonService alertCommonService;

    @Autowired
    PrimePropertyService primePropertyService;

    @Autowired
    TicketMetaDataConverter ticketMetaDataConverter;

    @Autowired
    PilotChatBotConverter pilotChatBotConverter;

    @Autowired
    UserProfileService userProfileService;

    @Autowired
    UserService userService;

    @Autowired
    ActivityService activityService;

    @Autowired
    VehicleTrackingTriggerService vehicleTrackingTriggerService;

    @Autowired
    ClientService clientService;

    @Autowired
    HubService hubService;

    /**
     * Injected lazily: Spring supplies a proxy that resolves the real bean on first use, which
     * here is only when the report email is sent.
     */
    @Lazy
    @Autowired
    AsyncLazyService asyncLazyService;

    /**
     * The qualifier picks the named implementation, which supplies asset metadata merged into
     * breakdown and puncture tickets.
     */
    @Autowired
    @Qualifier("PilotAssetTrackingApiServiceImpl")
    private PilotAssetTrackingApiService pilotAssetTrackingApiService;

    @Autowired
    private ConversationBuilderService conversationBuilderService;

    @Autowired
    private ChatbotUtilService chatbotUtilService;

    @Autowired
    private ExpenseAccountablePilotService expenseAccountablePilotService;

    @Autowired
    private ErrorCodeMessageConverter errorCodeMessageConverter;

    /**
     * Lists the user's TICKET and HELPLINE_TICKET rows in the interval as history entries, newest
     * first. An empty lookup gives an empty list, not null. Rows are keyed by conversation id, and
     * Collectors.toMap throws IllegalStateException if two rows share one.
     */
    @Override
    public List<ChatBotTicketHistory> fetchTagTickets(Long userId, DateTime fromDate, DateTime toDate) {

        List<ChatBot> chatBotList = chatBotService.findChatBotHistoryInInterval(userId,
                                                Arrays.asList(ChatBotTagType.TICKET, ChatBotTagType.HELPLINE_TICKET),
                                                                                fromDate, toDate);
        if (CollectionUtils.isEmpty(chatBotList)) {
            return new ArrayList<>();
        }
        // The id list keeps the lookup order, and ticketData walks it to find each row again
        // through the map.
        List<Long> generatorIdList = chatBotList.stream().map(ChatBot::getConversationId)
                .collect(Collectors.toList());
        Map<String, ChatBot> ticketIdToChatBotMap = chatBotList.stream().collect(Collectors
                .toMap(x -> String.valueOf(x.getConversationId()), x -> x));
        if (CollectionUtils.isEmpty(generatorIdList)) {
            return new ArrayList<>();
        }

        return ticketData(ticketIdToChatBotMap, generatorIdList);
    }

    /**
     * A null request yields a failure response built around an empty request. A non-null request
     * with a null action makes the String switch throw NullPointerException. An unknown action
     * returns null, so callers must handle a null response.
     */
    @Override
    public ChatBotResponse executeAction(ChatBotRequest request) {
        if (null == request) {
            return pilotChatBotConverter.convertPilotAppResponseDto(false, new ChatBotRequest());
        }
        // Lookups (payout, month trip, PSE list, images) return maps wrapped with the conversation
        // and session ids. Ticket, upload and feedback actions return a Boolean wrapped with the
        // whole request. BREAKDOWN and PUNCTURE share the per-tyre image flow, while UPLOAD
        // handles one uploaded file.
        switch (request.getAction()) {
            case "LAST_PAYOUT_DETAILS":
                return pilotChatBotConverter.convertChatbotHttpResponseDto(getLastPayoutDetails(request),
                        request.getConversationId(), request.getSessionId());
            case "FEEDBACK":
                Boolean result = submitFeedback(request);
                return pilotChatBotConverter.convertPilotAppResponseDto(result, request);
            case "UPLOAD":
                return pilotChatBotConverter.convertPilotAppResponseDto(uploadMultiMedia(request), request);
            case "MONTH_TRIP":
                return pilotChatBotConverter.convertChatbotHttpResponseDto(getMonthPerformanceData(request),
                        request.getConversationId(), request.getSessionId());
            case "BREAKDOWN":
            case "PUNCTURE":
                return pilotChatBotConverter.convertPilotAppResponseDto(saveImageUrlAndGenerateTicket(request),
                        request);
            case "PSE_LIST":
                return pilotChatBotConverter.convertChatbotHttpResponseDto(getResponsiblePseList(request),
                        request.getConversationId(), request.getSessionId());
            case "GET_IMAGES":
                return pilotChatBotConverter.convertChatbotHttpResponseDto(getTyreImages(request),
                        request.getConversationId(), request.getSessionId());
            default:
                return null;
        }
    }

    /**
     * Returns the images stored on the conversation's TICKET row. A missing row or a missing
     * imageUrl entry gives an empty immutable map; the other results are fresh HashMaps.
     */
    private Map<String, Object> getTyreImages(ChatBotRequest request) {

        ChatBot chatBot = chatBotService.findByConversationId(request.getConversationId(),
                ChatBotTagType.TICKET);
        if (null != chatBot) {
            Map<String, String> savedMetaData = ticketMetaDataConverter
                    .parseStringToMap(chatBot.getMetadata());
            // imageUrl is either a JSON map from tyre position to comma-joined URLs, as written by
            // saveImageUrlAndGenerateTicket and returned as it is, or a single URL string, which
            // is returned under the key default.
            if (savedMetaData.get("imageUrl") != null) {
                if (ticketMetaDataConverter.isValidJsonString(savedMetaData.get("imageUrl"))) {
                    Map<String, String> tyrePositionImageMap = ticketMetaDataConverter
                            .parseStringToMap(savedMetaData.get("imageUrl"));
                    return new HashMap<>(tyrePositionImageMap);
                } else {
                    Map<String, String> defaultImageUrlMap = new HashMap<>();
                    defaultImageUrlMap.put("default", savedMetaData.get("imageUrl"));
                    return new HashMap<>(defaultImageUrlMap);
                }
            } else {
                return Collections.emptyMap();
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Finds the vehicle the pilot is on so that vehicle, trip and client details can go into a
     * ticket. Among in-progress and planned activities it takes the last element of the returned
     * list. Any miss, including an unknown client code, ends in an empty map. uploadMultiMedia
     * treats that as a refusal and saveImageUrlAndGenerateTicket as an error.
     */
    private Map<String, String> getMostRecentActivityInProgressAdnPlannedStatus(ChatBotRequest request) {
        User user = userService.findByIdAndIsActive(request.getUserId());
        List<PilotActivity> pilotActivities = activityService.getPilotActivitiesByPilotIdAndStatus(user.getId(),
                Arrays.asList(ActivityStatus.IN_PROGRESS, ActivityStatus.PLANNED));
        if (!CollectionUtils.isEmpty(pilotActivities)) {
            // The trip is looked up by the activity's vehicle number, and the trip's client code
            // decides whose business type goes into the map.
            TripTrackingDto tripTrackingDto = vehicleTrackingTriggerService
                    .getTripTrackingByVehicleNumber(pilotActivities.get(pilotActivities.size() - 1).getVehicleNumber());
            Client client = clientService.findByClientCode(tripTrackingDto.getClientCode());
            if (null != client) {
                return pilotChatBotConverter.convertMostRecentActivityInProgressAndPlannedMap(
                        pilotActivities.get(pilotActivities.size() - 1),
                        tripTrackingDto, user.getUserName(),
                        client.getClientBusinessType());
            } else {
                log.info(marker + "Client details getting null clientCode {} ", tripTrackingDto.getClientCode());
            }
        } else {
            // Activity is Completed and vehicle now lies at client warehouse.
            PilotActivity previousCompletedActivity = activityService.getLatestActivityByPilotIdAndStatus(
                    user.getId(), ActivityStatus.COMPLETED);
            // The completed fallback needs a vehicle number and a client warehouse end node; a
            // completed trip that ended anywhere else gives no vehicle data.
            if (previousCompletedActivity != null && previousCompletedActivity.getVehicleNumber() != null
                    && NodeType.CLIENT_WAREHOUSE.equals(previousCompletedActivity.getEndNodeType())) {
                TripTrackingDto tripTrackingDto = vehicleTrackingTriggerService
                        .getTripTrackingByVehicleNumber(previousCompletedActivity.getVehicleNumber());
                Client client = clientService.findByClientCode(tripTrackingDto.getClientCode());
                if (null != client) {
                    return pilotChatBotConverter.convertMostRecentActivityInProgressAndPlannedMap(
                            previousCompletedActivity,
                            tripTrackingDto, user.getUserName(),
                            client.getClientBusinessType());
                } else {
                    log.info(marker + "Client details getting null clientCode for completed activity {} ",
                            tripTrackingDto.getClientCode());
                }
            } else {
                log.info(marker + "Pilot activities of user getting null userId {} ", user.getId());
            }
        }
        return new HashMap<String, String>();
    }

    /**
     * Upserts the ChatBot row for this conversation id and tag. An existing row only takes the
     * request's metadata and user id, so its session, tag id and ticket status are kept. A new row
     * is built from the request as a PILOT_APP row with status OPENED.
     */
    private void saveInChatBot(ChatBotRequest request, ChatBotTagType chatBotTagType) {
        ChatBot chatBot = chatBotService.findByConversationId(request.getConversationId(),
                chatBotTagType);
        if (null != chatBot) {
            chatBot.setMetadata(request.getMetaData());
            chatBot.setUserId(request.getUserId());
            chatBotService.save(chatBot);
        } else {
            chatBotService
                    .save(ChatBot.builder().sessionId(request.getSessionId()).
                                    conversationId(request.getConversationId()).
                                    tagName(chatBotTagType).
                            tagId(request.getTagId()).chatBotClientType(ChatBotClientType.PILOT_APP)
                                    .userId(request.getUserId()).
                            metadata(request.getMetaData()).
                            ticketStatus(TicketStatus.OPENED.getValue()).build());
        }
    }

    /**
     * Creates a ticket from the metadata already on the request, then saves that metadata on the
     * TICKET row. pilotDetails joins name N and code C as N, a newline, then C; a missing name
     * leaves the code after a leading newline. location joins coordinates, so 12.9 and 77.5 give
     * "12.9, 77.5". Returns false and creates no ticket when neither imageUrl nor recordingUrl is
     * present.
     */
    private Boolean generateTicket(ChatBotRequest request) {
        boolean isTicketGenerated = false;
        Map<String, String> metaData = ticketMetaDataConverter.parseStringToMap(request.getMetaData());
        User user = userService.findByIdAndIsActive(request.getUserId());

        String pilotNameAndCode = "";
        String location = "";

        //Setting up the responsible pilot details here
        if (metaData.get("pilotName") != null) {
            pilotNameAndCode = pilotNameAndCode + metaData.get("pilotName");
        }
        if (metaData.get("empCode") != null) {
            pilotNameAndCode = pilotNameAndCode + "\n" + metaData.get("empCode");
        }

        //Setting up the location here
        if (metaData.get("latitude") != null) {
            location = location + metaData.get("latitude");
        }
        if (metaData.get("longitude") != null) {
            location = location + ", " + metaData.get("longitude");
        }
        if (null != metaData.get("clientCode")) {
            Client client = clientService.findByClientCode(metaData.get("clientCode"));
            if (null != client) {
                metaData.put("cmsClientCode", client.getCmsClientCode());
            }
        }
        metaData.put("phoneNumber", user.getContactNo());
        // imageUrl wins over recordingUrl, so a breakdown upload is ticketed by its image and a
        // plain chat upload by its recording.
        String url = metaData.get("imageUrl") == null ? metaData.get("recordingUrl") : metaData.get("imageUrl");
        if (null != url) {
            metaData.put("alertType", request.getAlertType().name());
            metaData.put("pilotDetails", pilotNameAndCode);
            metaData.put("responsiblePilotEmpCode", user.getEmpCode());
            metaData.put("responsiblePilotHomePS", user.getCurrentLocation());
            metaData.put("pilotId", String.valueOf(request.getUserId()));
            metaData.put("location", location);
            metaData.put("title", request.getTicketTitle());
            metaData.put("ticketStatus", TicketStatus.OPENED.getValue());
            metaData.put("conversationId", String.valueOf(request.getConversationId()));
            metaData.put("createdTimeStamp", String.valueOf(DateTime.now().getMillis()));
            // The chat row is saved only after the ticket service reports success. A failed ticket
            // therefore leaves no TICKET row, and a later upload for the same conversation is not
            // refused as a duplicate.
            isTicketGenerated = createAndUpdateTicket(request, metaData, url);
            if (isTicketGenerated) {
                request.setMetaData(ticketMetaDataConverter.parseMapToString(metaData));
                saveInChatBot(request, ChatBotTagType.TICKET);
            } else {
                log.error("Error in ticket generation, pilotNameAndCode {}", pilotNameAndCode);
            }
        }
        return isTicketGenerated;
    }

    /**
     * Handles one uploaded file per conversation and returns false when the conversation already
     * has a TICKET row. Otherwise it uploads the file to S3 and tickets it through generateTicket.
     * Breakdown and puncture requests first need vehicle data and an accountable pilot. Every
     * other alert type is turned into CHATBOT before the ticket is made.
     */
    private Boolean uploadMultiMedia(ChatBotRequest request) {

        Map<String, String> metaData = ticketMetaDataConverter.parseStringToMap(request.getMetaData());
        // The metadata must parse to a map; a null map stops the upload before any lookup or
        // upload.
        if (null == metaData) {
            log.info("Metadata getting null");
            return false;
        }
        ChatBot chatBot = chatBotService.findByConversationId(request.getConversationId(),
                ChatBotTagType.TICKET);
        if (null != chatBot) {
            log.info(marker + " ticket already generated chatBot {}", chatBot);
            return false;
        }
        // For breakdown and puncture, vehicle data is merged before the pilot check. A pilot who
        // is not the trip's expense accountable pilot gets a PrimeException rather than false.
        if (request.getAlertType().equals(AlertType.BREAKDOWN) || request.getAlertType().equals(AlertType.PUNCTURE)) {
            Map<String, String> vehicleDataMap = getMostRecentActivityInProgressAdnPlannedStatus(request);
            log.info(marker
                    + "vehicleData map : vehicleDataMap {}", vehicleDataMap.toString());
            if (CollectionUtils.isEmpty(vehicleDataMap)) {
                log.info(marker + " ticket already generated chatBot {}", chatBot);
                return false;
            }

            metaData.putAll(vehicleDataMap);
            if (!compareTicketRequestPilotWithAccountablePilotOnTrip(request)) {
                String errorMsg = errorCodeMessageConverter
                        .fromErrorCode(ErrorCode.INVALID_ACTION_NOT_EXPENSE_ACCOUNTABLE_PILOT,
                                "Only expense accountable pilot is allowed to raise ticket.");
                throw new PrimeException(errorMsg);
            }
        }

        // url stays null if the upload throws, because the exceptions are only logged.
        // generateTicket then finds no URL and returns false without creating a ticket.
        String url = null;

        MultipartFile multipartFile = request.getFile();

        // FilenameUtils.getExtension reads the extension from the original file name. "clip.mp4"
        // gives folder "ChatBotMP4", and a name with no dot gives "ChatBot".
        String extension = FilenameUtils.getExtension(multipartFile.getOriginalFilename());
        String folderName = "ChatBot" + extension.toUpperCase();

        try {
            url = s3Service.uploadFile(baseURL, bucketName, folderName, multipartFile);
        } catch (S3UploadException e) {
            log.info("Exception in upload to S3", e);
        } catch (S3Error s3Error) {
            log.info("Error in upload to S3", s3Error);
        } catch (IOException e) {
            log.info("IOException during upload to s3", e);
        }
        // Non-breakdown alerts are rewritten to CHATBOT on the request itself, and that later sets
        // the ticket type, subject and DEFAULT stage. Breakdown and puncture keep their type and
        // also pull asset metadata keyed by the vehicle number taken from the merged vehicle data.
        if (!request.getAlertType().equals(AlertType.BREAKDOWN) && !request.getAlertType().equals(AlertType.PUNCTURE)) {
            request.setAlertType(AlertType.CHATBOT);
            metaData.put("recordingUrl", url);
            metaData.put("clientCode", request.getClientCode());
        } else {
            metaData.put("imageUrl", url);
            // fetching asset meta data in case of breakdown/ puncture
            Map<String, String> assetMetaData = pilotAssetTrackingApiService
                    .getMetaDataFromAssetErp(metaData.get("vehicleNumber"), request.getAlertType());
            metaData.putAll(assetMetaData);
        }
        request.setMetaData(ticketMetaDataConverter.parseMapToString(metaData));
        return generateTicket(request);
    }

    /**
     * Handles ticket creation for BREAKDOWN and PUNCTURE tickets.
     */
    private Boolean saveImageUrlAndGenerateTicket(ChatBotRequest request) {
        // Each call adds one tyre position's images to the conversation. The first call enriches
        // the metadata and saves the TICKET row; later calls merge into the saved imageUrl map.
        // The ticket service is called on every request that passes the checks. getFinalUpload
        // matters only for an empty image list: false returns early, and true carries on with an
        // empty URL string.
        log.info("Metadata from request {}", request.getMetaData());
        Map<String, String> metaData = ticketMetaDataConverter.parseStringToMap(request.getMetaData());
        if (null == metaData) {
            log.info("Metadata getting null");
            return false;
        }

        // Unlike uploadMultiMedia, this runs the accountable pilot check before any other step,
        // for every request routed here.
        if (!compareTicketRequestPilotWithAccountablePilotOnTrip(request)) {
            String errorMsg = errorCodeMessageConverter
                    .fromErrorCode(ErrorCode.INVALID_ACTION_NOT_EXPENSE_ACCOUNTABLE_PILOT,
                            "Only expense accountable pilot is allowed to raise ticket.");
            throw new PrimeException(errorMsg);
        }

        List<String> imageUrlsList = request.getImageUrls();

        if (CollectionUtils.isEmpty(imageUrlsList)) {
            log.info("imageUrlsList is empty {}", request);
            if (!request.getFinalUpload()) {
                return false;
            }
        }
        // Images are joined with commas, so a and b give "a,b"; a null list gives an empty string.
        String imageUrls = imageUrlsList == null ? "" : String.join(",", imageUrlsList);
        // "imageUrl": {tyrePosition : imageUrl}
        ChatBot chatBot = chatBotService
                .findByConversationId(request.getConversationId(), ChatBotTagType.TICKET);
        boolean isTicketGenerated;
        // Merge example: a saved map {X: a} plus a request for position Y with images b and c
        // gives {X: a, Y: "b,c"} and primaryPropertyName "X,Y", in the map's key order. Repeating
        // a position overwrites its URLs. createAndUpdateTicket adds multimediaUrl and
        // cmsClientCode to savedMetaData, so those are persisted too. The row is saved whether or
        // not the ticket call succeeds.
        if (null != chatBot) {
            Map<String, String> savedMetaData = ticketMetaDataConverter
                    .parseStringToMap(chatBot.getMetadata());
            Map<String, String> tyrePositionImageMap = ticketMetaDataConverter
                    .parseStringToMap(savedMetaData.get("imageUrl"));
            tyrePositionImageMap.put(request.getTyrePosition(), imageUrls);
            savedMetaData.put("primaryPropertyName", String.join(",", tyrePositionImageMap.keySet()));
            savedMetaData.put("imageUrl", ticketMetaDataConverter.parseMapToString(tyrePositionImageMap));
            isTicketGenerated = createAndUpdateTicketIfFinalUpload(request, savedMetaData,
                    ticketMetaDataConverter
                            .parseMapToString(tyrePositionImageMap));
            chatBot.setMetadata(ticketMetaDataConverter.parseMapToString(savedMetaData));
            chatBot.setUserId(request.getUserId());
            chatBotService.save(chatBot);
        } else {
            // The first upload of a conversation must find vehicle data; without it a
            // PrimeException is thrown and nothing is saved.
            if (request.getAlertType().equals(AlertType.BREAKDOWN)
                    || request.getAlertType().equals(AlertType.PUNCTURE)) {
                Map<String, String> vehicleDataMap = getMostRecentActivityInProgressAdnPlannedStatus(request);
                log.info(marker
                        + "vehicleData map : vehicleDataMap {}", vehicleDataMap.toString());
                if (CollectionUtils.isEmpty(vehicleDataMap)) {
                    log.info(marker + " vehicleDataMap is empty {}", chatBot);
                    throw new PrimeException("Vehicle Data Map is empty");
                }
                metaData.putAll(vehicleDataMap);

                // fetching asset meta data in case of breakdown/ puncture
                Map<String, String> assetMetaData = pilotAssetTrackingApiService
                        .getMetaDataFromAssetErp(metaData.get("vehicleNumber"), request.getAlertType());
                metaData.putAll(assetMetaData);
            }
            // A new map holding only this request's position starts the tyre image record that
            // later calls merge into.
            Map<String, String> newTyrePositionImageMap = new HashMap<>();
            newTyrePositionImageMap.put(request.getTyrePosition(), imageUrls);
            metaData.put("imageUrl", ticketMetaDataConverter.parseMapToString(newTyrePositionImageMap));
            metaData.put("primaryPropertyName", String.join(",", newTyrePositionImageMap.keySet()));
            request.setMetaData(ticketMetaDataConverter.parseMapToString(metaData));
            // updateMetaData saves the TICKET row before the ticket call. Later calls for this
            // conversation therefore take the merge branch even if this ticket call fails.
            updateMetaData(request);
            log.info(" request after metadata Update {} and metadata is {}", request, request.getMetaData());
            isTicketGenerated = createAndUpdateTicketIfFinalUpload(request, ticketMetaDataConverter
                    .parseStringToMap(request.getMetaData()), ticketMetaDataConverter
                    .parseMapToString(newTyrePositionImageMap));
        }

        return isTicketGenerated;
    }

    /**
     * Calls createAndUpdateTicket and logs a failure with the conversation id. The starting true
     * is always overwritten by that result, and getFinalUpload is not consulted here.
     */
    private boolean createAndUpdateTicketIfFinalUpload(ChatBotRequest request, Map<String, String> metaData,
                                                       String imageUrls) {
        boolean isTicketGenerated = true;
        isTicketGenerated = createAndUpdateTicket(request, metaData, imageUrls);

        if (!isTicketGenerated) {
            log.error("Error in ticket generation for conversationId {}", request.getConversationId());
        }
        return isTicketGenerated;
    }

    /**
     * Adds the same pilot, location, client and status fields as generateTicket, without its URL
     * check, then writes the result back to the request and upserts the TICKET row. The request's
     * imageUrl and primaryPropertyName entries survive because only the listed keys are written.
     */
    private void updateMetaData(ChatBotRequest request) {
        Map<String, String> metaData = ticketMetaDataConverter.parseStringToMap(request.getMetaData());
        User user = userService.findByIdAndIsActive(request.getUserId());

        String pilotNameAndCode = "";
        String location = "";

        //Setting up the responsible pilot details here
        if (metaData.get("pilotName") != null) {
            pilotNameAndCode = pilotNameAndCode + metaData.get("pilotName");
        }
        if (metaData.get("empCode") != null) {
            pilotNameAndCode = pilotNameAndCode + "\n" + metaData.get("empCode");
        }

        //Setting up the location here
        if (metaData.get("latitude") != null) {
            location = location + metaData.get("latitude");
        }
        if (metaData.get("longitude") != null) {
            location = location + ", " + metaData.get("longitude");
        }
        if (null != metaData.get("clientCode")) {
            Client client = clientService.findByClientCode(metaData.get("clientCode"));
            if (null != client) {
                metaData.put("cmsClientCode", client.getCmsClientCode());
            }
        }
        metaData.put("phoneNumber", user.getContactNo());
        metaData.put("alertType", request.getAlertType().name());
        metaData.put("pilotDetails", pilotNameAndCode);
        metaData.put("responsiblePilotEmpCode", user.getEmpCode());
        metaData.put("responsiblePilotHomePS", user.getCurrentLocation());
        metaData.put("pilotId", String.valueOf(request.getUserId()));
        metaData.put("location", location);
        metaData.put("title", request.getTicketTitle());
        metaData.put("ticketStatus", TicketStatus.OPENED.getValue());
        metaData.put("conversationId", String.valueOf(request.getConversationId()));
        metaData.put("createdTimeStamp", String.valueOf(DateTime.now().getMillis()));
        request.setMetaData(ticketMetaDataConverter.parseMapToString(metaData));
        saveInChatBot(request, ChatBotTagType.TICKET);
    }

    /**
     * Answers the configured chat bot feedback form. When the external service accepts, it records
     * a FEEDBACK row whose tag id is the form id. The form id defaults to Integer.MAX_VALUE when
     * CHATBOT_FEEDBACK_ID is not set. Empty or null metadata returns false without any external
     * call.
     */
    private Boolean submitFeedback(ChatBotRequest request) {
        Integer feedbackId = primePropertyService
                .getInteger(PrimePropertyName.CHATBOT_FEEDBACK_ID, Integer.MAX_VALUE);
        Map<String, String> metadata = ticketMetaDataConverter.parseStringToMap(request.getMetaData());
        if (!CollectionUtils.isEmpty(metadata)) {
            FeedbackResponse feedbackResponse = feedbackExternalService
                    .getFeedbackByFeedbackId(feedbackId.longValue());
            List<FeedbackReportResponseDto> feedbackReportResponseDtos = feedbackResponse.getFeedbackResponseDTOList();
            // Only the first question of the fetched form is answered.
            FeedbackReportResponseDto feedbackReportResponseDto = CollectionUtils.isEmpty(feedbackReportResponseDtos)
                    ? null : feedbackReportResponseDtos.get(0);
            if (!CollectionUtils.isEmpty(feedbackResponse.getFeedbackResponseDTOList())
                    && null != feedbackReportResponseDto) {
                FeedbackAnswerDto answerDto = new FeedbackAnswerDto();
                metadata.put("conversationId", String.valueOf(request.getConversationId()));
                answerDto.setMetadata(metadata);
                List<OptionDto> selectedOptions = null;
                // The metadata must contain answer, because its value is dereferenced. Yes in any
                // case, such as "Yes", selects the option named exactly YES; every other answer
                // selects the option named NO.
                if (metadata.get("answer").equalsIgnoreCase("YES")) {
                    selectedOptions = feedbackReportResponseDto.getQuestionDTO()
                            .getOptions().stream().filter(x -> x.getName()
                                    .equals("YES")).collect(Collectors.toList());
                } else {
                    selectedOptions = feedbackReportResponseDto.getQuestionDTO()
                            .getOptions().stream().filter(x -> x.getName()
                                    .equals("NO")).collect(Collectors.toList());
                }
                answerDto.setSelectedOptions(selectedOptions);
                answerDto.setAnswerText(metadata.get("answer"));
                feedbackReportResponseDto.setAnswerDTO(answerDto);
                // The list is cut down to the single answered question, so only that entry is
                // submitted.
                feedbackReportResponseDtos.clear();
                feedbackReportResponseDtos.add(0, feedbackReportResponseDto);
            }
            feedbackResponse.setFeedbackResponseDTOList(feedbackReportResponseDtos);
            // When the form had no questions, the list is submitted as fetched, empty or null,
            // with no answer attached.
            Boolean isResponseSubmitted = feedbackExternalService.submitFeedback(feedbackId.longValue(),
                    feedbackReportResponseDtos, request.getUserId());
            if (isResponseSubmitted) {
                request.setTagId(String.valueOf(feedbackId));
                saveInChatBot(request, ChatBotTagType.FEEDBACK);
            }
            return isResponseSubmitted;
        } else {
            return false;
        }
    }

    /**
     * Any exception from the payout lookup or its conversion is logged and becomes an empty map,
     * so the chat reply carries no data instead of failing.
     */
    private Map<String, Object> getLastPayoutDetails(ChatBotRequest request) {
        try {

            return pilotChatBotConverter.convertProcessLastPayoutDto(
                    pilotPayoutChatbotService.getMostRecentPayoutDetails(request.getUserId()));
        } catch (Exception e) {
            log.error("Exception in pilot payout details service e{}", e);
        }
        return new HashMap<>();

    }

    /**
     * Combines recent trips, NOT_CONFIRMED and LATE_REPORTED penalties, and cashbook debits for
     * the same user into one map. Unlike the payout lookup, exceptions here propagate to the
     * caller.
     */
    private Map<String, Object> getMonthPerformanceData(ChatBotRequest request) {

        return pilotChatBotConverter.convertChatBotMonthPerformanceDataDto(
                pilotPayoutChatbotService.getRecentTripDetailsForChatBot(request.getUserId()),
                pilotPayoutChatbotService.getRecentPenaltyDetailsForChatBot(request.getUserId(),
                        PenaltyType.NOT_CONFIRMED.name()),
                pilotPayoutChatbotService.getRecentPenaltyDetailsForChatBot(request.getUserId(),
                        PenaltyType.LATE_REPORTED.name()),
                pilotPayoutChatbotService.getRecentCashbookDebitsForChatBot(request.getUserId()));
    }

    /**
     * Builds and sends the TicketDto2 for a conversation and returns the ticketing service's
     * result. metaData is changed in place, gaining multimediaUrl and cmsClientCode, which callers
     * may then persist. The generator ticket id ties the ticket to the conversation under
     * generator id chatbot_system; conversation 42 gives CHATBOT-42.
     */
    private boolean createAndUpdateTicket(ChatBotRequest request, Map<String, String> metaData, String url) {
        metaData.put("multimediaUrl", url);

        Client client = null;
        if (!StringUtils.isEmpty(request.getClientCode())) {
            client = clientService.findByClientCode(request.getClientCode());
        }

        // This replaces any cmsClientCode set earlier from the metadata's clientCode when the
        // request's clientCode resolves to a client. Otherwise the earlier value is kept.
        metaData.put("cmsClientCode",
                null != client ? client.getCmsClientCode() : metaData.get("cmsClientCode"));
        TicketDto2 ticketDto = new TicketDto2();
        // The body is just the URL text; a null url gives the string null.
        String body = String.format("%s", url);
        ticketDto.setGeneratorId("chatbot_system");
        ticketDto.setGeneratorTicketId("CHATBOT-".concat(String.valueOf(
                request.getConversationId())));
        ticketDto.setBody(body);
        // Breakdown and puncture tickets start at WORK_REQUEST and every other type at DEFAULT.
        // The alert type name also serves as ticket type and subject.
        if (!request.getAlertType().equals(AlertType.BREAKDOWN) && !request.getAlertType().equals(AlertType.PUNCTURE)) {
            ticketDto.setTicketStage("DEFAULT");
        } else {
            ticketDto.setTicketStage("WORK_REQUEST");
        }
        // The expected start is the current instant; the IST zone does not change the epoch
        // milliseconds.
        ticketDto.setExpectedTicketStartTimestamp(DateTime.now().withZone(ChronosConstants.IST).getMillis());
        ticketDto.setTicketType(request.getAlertType().name());
        ticketDto.setSubject(request.getAlertType().name());
        ticketDto.setMetadata(metaData);

        // setting up initial assignee and fyi list
        AlertUserTypeIdDto assigneeTypeIdDto = alertCommonService
                .getInitialAssigneeTypeId(request.getAlertType(), null, metaData
                        .get("responsibleMse"));

        ticketDto.setAssignee(assigneeTypeIdDto);

        // Assignee and FYI list both derive from the alert type and the responsibleMse metadata
        // value. informTo is set only for a non-empty list, otherwise the DTO keeps its default.
        List<AlertUserTypeIdDto> fyiList = alertCommonService.getInitialFyiRecipients(
                request.getAlertType(),
                null, metaData.get("responsibleMse"));
        if (null != fyiList && !CollectionUtils.isEmpty(fyiList)) {
            ticketDto.setInformTo(fyiList);
        }

        return ticketingService.generateNewTicket(marker.getName(), ticketDto);
    }

    /**
     * Decides whether the requesting pilot may raise the ticket, using the latest in-progress
     * activity. With none, it uses the latest completed activity and returns true when there is
     * none or when it ended at a pitstop or client warehouse. Otherwise it passes the chosen
     * activity's start VNT, with the user id, to the expense accountable pilot comparison.
     */
    private boolean compareTicketRequestPilotWithAccountablePilotOnTrip(ChatBotRequest request) {
        PilotActivity lastActivity = activityService
                .getLatestActivityByPilotIdAndStatus(request.getUserId(),
                        ActivityStatus.IN_PROGRESS);
        if (null == lastActivity) {
            log.info("There is no inprogess pilot activity.");
            lastActivity = activityService.getLatestActivityByPilotIdAndStatus(request.getUserId(),
                    ActivityStatus.COMPLETED);
            if (null == lastActivity) {
                return true;
            } else if (lastActivity.getEndNodeType().equals(NodeType.PITSTOP) ||
                    NodeType.CLIENT_WAREHOUSE.equals(lastActivity.getEndNodeType())) {
                log.info("Pilot trip has not started.");
                return true;
            }
        }
        Long activityId = lastActivity.getId();
        Long vntId = activityService.getStartVntOfActivity(activityId);
        return expenseAccountablePilotService
                .compareAccountablePilot(request.getUserId(), vntId);
    }

    /**
     * Builds one history entry per id that has a row in the map, then sorts the entries by created
     * timestamp, newest first. Each entry's metadata gets ticketGeneratorType from the tag name,
     * ticketGeneratorId from the conversation id, and closureFeedbackRequired as the text true or
     * false from chatbotUtilService.askFeedback.
     */
    private List<ChatBotTicketHistory> ticketData(Map<String, ChatBot> ticketIdToChatBotMap,
                                                                        List<Long> generatorIdList) {
        List<ChatBotTicketHistory> chatBotTicketHistories = new ArrayList<>();
        if (!CollectionUtils.isEmpty(ticketIdToChatBotMap)) {
            generatorIdList.forEach(id -> {
                ChatBot chatBot = ticketIdToChatBotMap.get(String.valueOf(id));
                if (null != chatBot) {
                    String ticketTitle = ticketMetaDataConverter.parseStringToMap(chatBot.getMetadata())
                            .get("title");
                    // A missing title falls back to a fixed label.
                    ticketTitle = (ticketTitle == null) ? "Pilot chatbot ticket" : ticketTitle;
                    Map<String, String> metaData = Optional
                            .ofNullable(ticketMetaDataConverter.parseStringToMap(chatBot.getMetadata()))
                            .orElse(new HashMap<>());
                    // Status precedence is the row's column, then the metadata's ticketStatus,
                    // then OPENED. A null column with metadata status V reports V.
                    String ticketStatus = chatBot.getTicketStatus();
                    if (ticketStatus == null && metaData.get("ticketStatus") != null) {
                        ticketStatus = metaData.get("ticketStatus");
                    } else if (ticketStatus == null) {
                        ticketStatus = TicketStatus.OPENED.getValue();
                    }

                    Optional.ofNullable(chatBot.getTagName())
                            .map(Enum::name)
                            .ifPresent(ticketType -> {
                                String s = metaData.put("ticketGeneratorType", ticketType);
                            });
                    // These two keys match the id and tag that saveTicketClosureFeedback and
                    // getTicketConversation look rows up by.
                    metaData.put("ticketGeneratorId", String.valueOf(chatBot.getConversationId()));
                    boolean isFeedbackRequired = chatbotUtilService.askFeedback(chatBot,
                            metaData.get("closureFeedback"));
                    if (isFeedbackRequired) {
                        metaData.put("closureFeedbackRequired", "true");
                    } else {
                        metaData.put("closureFeedbackRequired", "false");
                    }
                    chatBotTicketHistories.add(
                            ChatBotTicketHistory.builder().title(ticketTitle).
                                    ticketStatus(ticketStatus).
                                    userId(String.valueOf(chatBot.getUserId())).
                                    sessionId(String.valueOf(chatBot.getSessionId())).
                                    conversationId(String.valueOf(chatBot.getConversationId()))
                                    .createdTimestamp(chatBot.getCreatedTimestamp())
                                    .metaData(metaData).build()); }
            });
        }
        chatBotTicketHistories.sort(Comparator.comparing(ChatBotTicketHistory::getCreatedTimestamp).reversed());
        return chatBotTicketHistories;
    }

    private Map<String, Object> getResponsiblePseList(ChatBotRequest request) {
        return pilotChatBotConverter.convertResponsiblePseListMap(userProfileService
                .fetchPseProfileListCurrentHubIn(request.getUserId()));
    }

    /**
     * Builds a report of chat bot feedback over an interval, emails it as a workbook and returns
     * the same rows. A missing start, end or recipient returns an empty list before any query.
     * When none of the rows' users is found active, it returns null rather than an empty list.
     */
    @Override
    public List<ChatbotReportDto> pilotChatbotReportinBetween(Long startTime, Long endTIme, Long feedbackId,
                                                              String recieverEmailId) {
        ArrayList<ChatbotReportDto> chatbotReportDtos = new ArrayList<>();
        if (null == startTime || null == endTIme || null == recieverEmailId) {
            log.info("All fields are important");
            return new ArrayList<>();
        }
        // The range limit uses TimeUtilsPrime.getDays; a result of 31 returns an empty list
        // without querying.
        if (TimeUtilsPrime.getDays(new DateTime(startTime), new DateTime(endTIme)) > 30) {
            log.info("Time range must be in 30 days");
            return new ArrayList<>();
        }
        List<ChatBot> chatBotList = chatBotService.findChatbotHistoryInGivenInterval(new DateTime(startTime),
                                                                        new DateTime(endTIme));
        // User ids may repeat. The lookup keeps only active users, and a user missing from the map
        // is left for the converter to deal with.
        List<Long> userIds = chatBotList.stream().map(x -> x.getUserId()).collect(Collectors.toList());
        Map<Long, User> userMap = userService.findByIdInAndIsActive(userIds, true).stream()
                .collect(Collectors.toMap(x -> x.getId(), x -> x));
        if (CollectionUtils.isEmpty(userMap)) {
            log.error("UserId to user map getting null");
            return null;
        }

        // Rows are split by tag and keyed by conversation id. Collectors.toMap throws
        // IllegalStateException when two rows with one tag share a conversation id, and getTagName
        // must not be null.
        Map<Long, ChatBot> conversationIdToChatbotTicketMap = chatBotList.stream()
                .filter(x -> x.getTagName().equals(ChatBotTagType.TICKET))
                                .collect(Collectors.toMap(x -> x.getConversationId(), x -> x));
        Map<Long, ChatBot> conversationIdToChatbotFeedbackMap = chatBotList
                                .stream().filter(x -> x.getTagName().equals(ChatBotTagType.FEEDBACK))
                                .collect(Collectors.toMap(x -> x.getConversationId(), x -> x));
        // Only conversations with a FEEDBACK row produce a line, paired with that conversation's
        // TICKET row or with null. Both map entries are removed after use, so a conversation that
        // appears in several rows is reported once. A null DTO from the converter is dropped.
        chatBotList.forEach(chatbot -> {
            chatbot = conversationIdToChatbotFeedbackMap.get(chatbot.getConversationId());
            if (null != chatbot) {
                ChatbotReportDto chatbotReportDto = pilotChatBotConverter
                        .convertChatbotReportDto(conversationIdToChatbotTicketMap
                                        .get(chatbot.getConversationId()),
                                                conversationIdToChatbotFeedbackMap.get(chatbot.getConversationId()),
                                                userMap);
                conversationIdToChatbotFeedbackMap.remove(chatbot.getConversationId());
                conversationIdToChatbotTicketMap.remove(chatbot.getConversationId());
                if (null != chatbotReportDto) {
                    chatbotReportDtos.add(chatbotReportDto);
                }
            }
        });
        String subject = "Pilot chatbot report";
        String fileName = "Chatbot-report";
        // The workbook gets one sheet generated from ChatbotReportDto and the collected rows, and
        // then goes to sendEmail with the fixed subject and file name.
        SXSSFWorkbook wb = new SXSSFWorkbook();
        GenericReportGeneratorImpl.write(wb.createSheet(), ChatbotReportDto.class, chatbotReportDtos);
        asyncLazyService.sendEmail(recieverEmailId, subject, fileName, wb);
        return chatbotReportDtos;
    }

    /**
     * Returns true only when the activity ends at a pitstop and one of its TICKET rows has
     * isScrapTyreEventReceived true and isScrapTyreResponseSubmitted not true. Boolean.valueOf
     * accepts only the text true, in any case, so a missing submitted flag counts as not
     * submitted; received "TRUE" with no submitted entry returns true. A null activity id logs an
     * error and returns false.
     */
    @Override
    public boolean checkForScrapTyreEventForActivity(Long activityId) {
        if (activityId!= null) {
            log.info("checking for scrap tyre event for activityId {}", activityId);
            List<ChatBot> chatBots = chatBotService.findByActivityIdAndTagName(activityId, ChatBotTagType.TICKET);
            log.info("chatBots for activity Id {} -> {}",activityId, chatBots);
            // The activity returned by getById is dereferenced, so it must exist for any non-null
            // id.
            PilotActivity pilotActivity = activityService.getById(activityId);
            if(!(pilotActivity.getEndNodeType() == NodeType.PITSTOP)) {
                log.info("end node not a pitstop for activity {}", activityId);
                return false;
            }
            for (ChatBot chatBot: chatBots) {
                Map<String, String> metadataMap = chatBotService.getOrCreateMetadataMap(chatBot);
                if (Boolean.TRUE.equals(Boolean.valueOf(metadataMap.get("isScrapTyreEventReceived")))
                        && Boolean.FALSE.equals(Boolean.valueOf(metadataMap.get("isScrapTyreResponseSubmitted")))) {
                    log.info("scrap tyre event found for activityId {}", activityId);
                    return true;
                }
            }
        } else {
            log.error("null activityId found while checking for scrap tyre event");
        }
        log.info("scrap tyre event not found for activityId {}", activityId);
        return false;
    }

    /**
     * Chooses the with-rim display text when any TICKET row of the activity has both
     * isScrapTyreEventReceived and isRimIncluded true. Every other case, including a null activity
     * id or no rows, gets the plain scrap tyre text. Unlike checkForScrapTyreEventForActivity,
     * this ignores the end node and the submitted flag.
     */
    @Override
    public PilotAppDisplayKeyword getTemplateForScrapTyreInfo(Long activityId) {
        if (activityId != null){
            List<ChatBot> chatBots = chatBotService.findByActivityIdAndTagName(activityId, ChatBotTagType.TICKET);
            for(ChatBot chatBot:chatBots){
                Map<String, String> metadataMap = chatBotService.getOrCreateMetadataMap(chatBot);
                if (Boolean.TRUE.equals(Boolean.valueOf(metadataMap.get("isScrapTyreEventReceived"))) && Boolean.TRUE.equals(Boolean.valueOf(metadataMap.get("isRimIncluded")))){
                        return PilotAppDisplayKeyword.SCRAP_TYRE_WITH_RIM_DISPLAY_INFO;
                }
            }
        }
        return PilotAppDisplayKeyword.SCRAP_TYRE_DISPLAY_INFO;
    }

    /**
     * Records a pilot's feedback on a closed ticket, optionally reopening it. The checks run in
     * order: the row must exist for the generator id and type, belong to the pilot, and be CLOSED;
     * otherwise a PrimeException is thrown. The ticketing service is told first and the local row
     * is saved after, so a failure saving the row leaves the remote change in place.
     */
    @Override
    public void saveTicketClosureFeedback(@Valid TicketClosureFeedbackRequest feedbackRequest, User pilot) {
        ChatBot chatBot = chatBotService.findByConversationId(feedbackRequest.getTicketGeneratorId(),
                feedbackRequest.getTicketGeneratorType());
        if (chatBot == null) {
            throw new PrimeException("Invalid ticket params");
        }
        if (!pilot.getId().equals(chatBot.getUserId())) {
            throw new PrimeException("Ticket Does not belong to this User");
        }
        if (!(TicketStatus.CLOSED.getValue().equals(chatBot.getTicketStatus()))) {
            throw new PrimeException("Ticket Not in Closed State");
        }
        // The generator ticket id is the row's generator key, a dash and the generator id, so key
        // K and id 42 give K-42. The change sets closureFeedback to the feedback enum name.
        TicketDto2 ticketDto = ticketingService.getGenerationDtoForMetadataChange(
                "chatbot_system",
                chatBot.getTicketGeneratorKey().concat("-").concat(String.valueOf(feedbackRequest.getTicketGeneratorId())),
                "closureFeedback",
                feedbackRequest.getFeedback().name());
        ticketDto.setTicketType("CHATBOT");
        // A reopen request sends REOPEN; any other feedback sends only a metadata update.
        if (feedbackRequest.reopen()) {
            ticketingService.sendToTicketingService(marker.getName(), AlertTicketChangeType.REOPEN, ticketDto, DateTime.now());

        } else {
            ticketingService.sendToTicketingService(marker.getName(), AlertTicketChangeType.METADATA_UPDATE,
                    ticketDto, DateTime.now());
        }
        // A row with no parsable metadata starts from an empty map, and only closureFeedback and
        // the reopen fields are written into it.
        Map<String, String> metadata = Optional
                .ofNullable(ticketMetaDataConverter.parseStringToMap(chatBot.getMetadata()))
                .orElse(new HashMap<>());
        metadata.put("closureFeedback", feedbackRequest.getFeedback().name());
        // Reopening also resets closureNotificationAcknowledged to false and marks the row
        // REOPENED, so the row no longer passes the CLOSED check above.
        if (feedbackRequest.reopen()) {
            metadata.put("closureNotificationAcknowledged", "false");
            chatBot.setTicketStatus(TicketStatus.REOPENED.getValue());
        }
        chatBot.setMetadata(ticketMetaDataConverter.parseMapToString(metadata));
        chatBotService.save(chatBot);
    }

    /**
     * A key that is not a ChatBotTagType name, including null, gives an empty DTO with the flag
     * false, and so does a conversation the builder returns nothing for. Valid keys are matched
     * case-sensitively against the enum names.
     */
    @Override
    public TicketConversationDto getTicketConversation(Long ticketGeneratorId, String ticketGeneratorKey) {
        if (!EnumUtils.isValidEnum(ChatBotTagType.class, ticketGeneratorKey)) {
            return new TicketConversationDto(ticketGeneratorId, ticketGeneratorKey, false, Collections.emptyList());
        }
        ChatBot chatBot = chatBotService.findByConversationId(
                ticketGeneratorId,
                ChatBotTagType.valueOf(ticketGeneratorKey));
        return conversationBuilderService.buildConversation(chatBot).orElseGet(
                () -> new TicketConversationDto(ticketGeneratorId, ticketGeneratorKey, false, Collections.emptyList()));
    }

    /**
     * Returns true only when ENABLE_TYRE_CONDITION_TICKET is on, nothing is in progress, and the
     * first planned activity starts at a pitstop. With nothing in progress and no completed
     * activity ending at a client warehouse, it throws a PrimeException carrying the converter's
     * message for the error code. Every other case, including any in-progress activity, returns
     * false.
     */
    @Override
    public Boolean displayTyreConditionTicket(Long pilotId) {
        boolean isTyreConditionTicketEnabled = primePropertyService
                .getBoolean(PrimePropertyName.ENABLE_TYRE_CONDITION_TICKET, false);
        PilotActivity inProgressActivity = activityService
                .getLatestActivityByPilotIdAndStatus(pilotId, ActivityStatus.IN_PROGRESS);
        // Activity is Planned and it starts at a pitstop
        if (Objects.isNull(inProgressActivity) && isTyreConditionTicketEnabled){
            PilotActivity plannedActivity = activityService.getFirstPlannedActivity(pilotId);
            if (Objects.nonNull(plannedActivity) &&
                    NodeType.PITSTOP.equals(plannedActivity.getStartNodeType())){
                return Boolean.TRUE;
            }
        }

        PilotActivity previousCompletedActivity = activityService.getLatestActivityByPilotIdAndStatus(
                pilotId, ActivityStatus.COMPLETED);

        if (!Objects.nonNull(inProgressActivity) &&
                (previousCompletedActivity == null
                || !NodeType.CLIENT_WAREHOUSE.equals(previousCompletedActivity.getEndNodeType()))) {
            String errorMsg = errorCodeMessageConverter
                    .fromErrorCode(ErrorCode.INVALID_ACTION_TICKET_CREATION_NOT_ENABLED,
                            ErrorCode.INVALID_ACTION_TICKET_CREATION_NOT_ENABLED.getErrorMsg());

            log.error("Tyre condition ticket is not enabled: {} lang: {}",
                    errorMsg, HttpRequestUtils.getLanguage());
            throw new PrimeException(errorMsg);
        }
        return Boolean.FALSE;
    }
}
