/*
 * Coordinates push-notification campaigns. Each campaign is stored as a template (the message), a
 * group (a condition tree that selects recipients) and an event (timing and status). Scheduling
 * validates the timing and saves the template and group first, so their ids can be set on the
 * event before it is saved. The saved event is then passed to the cron scheduler or sent at once.
 * Single-user and bulk Excel sends are built on the same scheduling path, with a group whose
 * condition matches given user ids. Test pushes to registered devices, image uploads to S3 and
 * reports built from queue triggers and send history complete the service. Apart from injected
 * collaborators and three configured properties, the class holds no state.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.dortavik.aws.commons.exception.S3Error;
import com.dortavik.aws.commons.exception.S3UploadException;
import com.dortavik.aws.commons.service.S3Service;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.converter.notification.NotificationConvertor;
import com.dortavik.prime.tracking.pilot.common.converter.notification.NotificationEventConverter;
import com.dortavik.prime.tracking.pilot.common.converter.notification.NotificationGroupConverter;
import com.dortavik.prime.tracking.pilot.common.converter.notification.NotificationHistoryConvertor;
import com.dortavik.prime.tracking.pilot.common.converter.notification.NotificationTemplateConverter;
import com.dortavik.prime.tracking.pilot.common.dto.NotificationDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationEventDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationGroupDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationImageUploadResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationReportDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationSummaryReportDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationTemplateDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationValueDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.notification.ConditionalScheduleType;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationAction;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationEventType;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationStatusType;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationType;
import com.dortavik.prime.tracking.pilot.common.exception.notification.DeviceNotFoundException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.InvalidCronExpressionException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.InvalidInputException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.SQLSyntaxException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.UnknownKeywordException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.UnknownOperatorException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationEvents;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationGroup;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationTemplate;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationTestingDevice;
import com.dortavik.prime.tracking.pilot.common.pojo.notification.LogicNode;
import com.dortavik.prime.tracking.pilot.common.pojo.notification.PilotNotificationExcelEntry;
import com.dortavik.prime.tracking.pilot.common.pojo.notification.SentNotificationData;
import com.dortavik.prime.tracking.pilot.common.scheduler.notification.NotificationCronScheduler;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAppNotificationTemplateService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.PushNotificationService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationEventService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationGroupService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationQueueService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationTemplateService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationTestingDeviceService;
import com.dortavik.prime.tracking.pilot.common.util.CronUtils;
import com.dortavik.prime.tracking.pilot.common.util.MockMultipartFile;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;
import com.dortavik.prime.tracking.pilot.common.util.excel.ExcelUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.support.CronSequenceGenerator;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * Every public method implements NotificationService. Between calls the class keeps nothing but
 * its injected services and property values, so concurrent callers share only those collaborators.
 */
@Service
public class NotificationServiceImpl implements NotificationService {

    private static final Logger log = LoggerFactory.getLogger(NotificationServiceImpl.class);
    @Autowired
    NotificationEventService notificationEventService;
    @Autowired
    NotificationTemplateService notificationTemplateService;
    @Autowired
    NotificationGroupService notificationGroupService;
    @Autowired
    NotificationTemplateConverter notificationTemplateConverter;
    @Autowired
    NotificationGroupConverter notificationGroupConverter;
    @Autowired
    NotificationEventConverter notificationEventConverter;
    @Autowired
    NotificationConvertor notificationConvertor;
    @Autowired
    PushNotificationService pushNotificationService;
    @Autowired
    NotificationTestingDeviceService notificationTestingDeviceService;
    @Autowired
    NotificationHistoryService notificationHistoryService;
    @Autowired
    NotificationQueueService notificationQueueService;
    @Autowired
    NotificationHistoryConvertor notificationHistoryConvertor;
    @Autowired
    UserService userService;
    @Lazy
    @Autowired
    AsyncLazyService asyncLazyService;
    @Autowired
    PilotAppNotificationTemplateService pilotAppNotificationTemplateService;
    /**
     * Receives each saved REPEAT or ONE_TIME event from scheduleNotification.
     */
    @Autowired
    NotificationCronScheduler notificationCronScheduler;
    @Autowired
    private S3Service s3Service;
    /**
     * This qualified mapper, not a plain one, serializes notification metadata, so its date
     * settings decide how dates in the metadata JSON look.
     */
    @Autowired
    @Qualifier("objectMapperWithDateAsTimestamp")
    private ObjectMapper objectMapper;
    @Autowired
    private PrimePropertyService primePropertyService;

    /**
     * baseURL and bucketName are passed straight to S3Service when notification images are
     * uploaded.
     */
    @Value("${aws.s3.dortavik.baseURL}")
    private String baseURL;

    @Value("${aws.s3.dortavik.notification.bucketName}")
    private String bucketName;

    /**
     * getLandingUrl returns this single configured URL whatever notification type it is given.
     */
    @Value("${notification.landing.url.pilot.default}")
    private String notificationDefaultLandingUrl;

    /**
     * Saves a partial notification as a draft. Any template or group present is saved and linked
     * to the event by id, and the event is saved with isComplete false. Unlike
     * scheduleNotification, this path validates nothing and registers no schedule. The returned
     * DTO holds the converted saved records, not the input objects.
     */
    @Override
    public NotificationDto saveNotificationDraft(NotificationDto notificationDto)
            throws UnknownOperatorException, UnknownKeywordException, SQLSyntaxException {
        // Logs the whole incoming DTO as JSON before any null check, so a null input is logged as
        // the JSON null literal.
        log.info("#DEBUG - NOTIFICATION DRAFT ENcoding check");
        log.info(new Gson().toJson(notificationDto));
        if (notificationDto != null) {
            NotificationDto outputNotificationDto = new NotificationDto();
            NotificationEvents notificationEvent = new NotificationEvents();
            // Without an event in the input, a blank NotificationEvents is still created and
            // saved, so every draft yields an event row that can carry the template and group ids.
            if (notificationDto.getNotificationEvent() != null) {
                notificationEvent = notificationEventConverter
                        .convertToNotificationEvent(notificationDto.getNotificationEvent());
            }

            if (notificationDto.getNotificationTemplate() != null) {
                NotificationTemplate notificationTemplate = notificationTemplateService.saveNotificationTemplate(
                        notificationTemplateConverter.convertToNotificationTemplate(notificationDto.getNotificationTemplate()));

                // The template must be saved before its id is read, because the id is taken from
                // the returned entity.
                notificationEvent.setNotificationTemplateId(notificationTemplate.getId());

                outputNotificationDto.setNotificationTemplate(
                        notificationTemplateConverter.convert(notificationTemplate));
            }

            if (notificationDto.getNotificationGroup() != null) {
                NotificationGroup notificationGroup = notificationGroupService.saveNotificationGroup(
                        notificationGroupConverter.convertToNotificationGroup(notificationDto.getNotificationGroup()));

                notificationEvent.setGroupId(notificationGroup.getId());

                outputNotificationDto.setNotificationGroup(notificationGroupConverter.convert(notificationGroup));
            }

            // isComplete false marks this event as a draft. scheduleNotification sets true.
            notificationEvent.setIsComplete(false);
            notificationEvent = notificationEventService.saveNotificationEvent(notificationEvent);
            outputNotificationDto.setNotificationEvent(notificationEventConverter.convert(notificationEvent));
            return outputNotificationDto;
        }
        // A null input saves nothing and returns null rather than throwing.
        return null;
    }

    /**
     * Validates a complete notification, saves its three parts and starts delivery. Template,
     * group, event and event type must all be present, and the end timestamp must be set, or null
     * is returned before anything is saved. Only SCHEDULED events with REPEAT or ONE_TIME timing
     * have their cron checked and their next run computed. Other event types are saved with a null
     * nextExecutionAt. Callers such as sendCustomPersistentNotification treat a null result as
     * failure.
     */
    @Override
    public NotificationDto scheduleNotification(NotificationDto notificationDto)
            throws UnknownOperatorException, UnknownKeywordException, SQLSyntaxException, InvalidCronExpressionException {
        if (null != notificationDto
                && null != notificationDto.getNotificationEvent()
                && null != notificationDto.getNotificationGroup()
                && null != notificationDto.getNotificationTemplate()) {


            NotificationEventDto notificationEventDto = notificationDto.getNotificationEvent();
            // A missing event type ends the call here with null and no side effects.
            if (null == notificationEventDto.getEventType()) return null;

            // The start time is written back into the caller's DTO. The event converted later
            // reads the same object, so this default reaches the saved event.
            if (null == notificationEventDto.getStartTimestamp()) {
                notificationEventDto.setStartTimestamp(DateTime.now());
            }
            // Returning null here happens before any save, so an invalid request leaves no
            // template, group or event behind.
            if (null == notificationEventDto.getEndTimestamp()) {
                //TODO: Send valid message.
                return null;
            }

            DateTime nextExecutionAt = null;

            // A SCHEDULED event without a conditional schedule type returns null. The NOW type
            // skips the cron block, so its schedule string is never validated.
            if (notificationEventDto.getEventType() == NotificationEventType.SCHEDULED) {
                if (null == notificationEventDto.getConditionalScheduleType()) {
                    return null;
                }

                if (notificationEventDto.getConditionalScheduleType() == ConditionalScheduleType.REPEAT
                        || notificationEventDto.getConditionalScheduleType() == ConditionalScheduleType.ONE_TIME) {
                    if (null == notificationEventDto.getSchedule()) {
                        //TODO: Send valid message.
                        return null;
                    }
                    // The stored schedule is first rewritten by CronUtils into Spring's cron
                    // format and then checked with Spring's validator. An invalid expression
                    // throws instead of returning null, so callers can tell it apart from missing
                    // fields.
                    if (!CronSequenceGenerator.isValidExpression(CronUtils.getSpringCompatibleCronExpression(notificationEventDto.getSchedule()))) {
                        throw new InvalidCronExpressionException("Invalid cron expression: " + notificationEventDto.getSchedule());
                    }
                    // A set occurrence limit replaces any end timestamp with the Nth upcoming run
                    // plus one second, so the last allowed run falls before the end. Example: a
                    // daily 10:00 cron with a limit of 3 ends one second after the third upcoming
                    // 10:00 run.
                    if (null != notificationEventDto.getAllowedOccurances()) {
                        notificationEventDto.setEndTimestamp(CronUtils.getNthNextExecutionTime(CronUtils.getSpringCompatibleCronExpression(notificationEventDto.getSchedule()),
                                notificationEventDto.getAllowedOccurances()).plusSeconds(1));
                    }

                    // The first upcoming run becomes nextExecutionAt. NOW and non-scheduled events
                    // keep null.
                    nextExecutionAt = CronUtils.getNthNextExecutionTime(CronUtils.getSpringCompatibleCronExpression(notificationEventDto.getSchedule()), 1);
                }
            }

            // Template and group are saved before the event, because the event can only be linked
            // to them through their generated ids.
            NotificationTemplate notificationTemplate = notificationTemplateService.saveNotificationTemplate(
                    notificationTemplateConverter.convertToNotificationTemplate(notificationDto.getNotificationTemplate()));

            NotificationGroup notificationGroup = notificationGroupService.saveNotificationGroup(
                    notificationGroupConverter.convertToNotificationGroup(notificationDto.getNotificationGroup()));

            // The DTO converted here is the same object adjusted above, so the defaulted start
            // time and the derived end time both reach the entity.
            NotificationEvents notificationEvent = notificationEventConverter.convertToNotificationEvent(
                    notificationDto.getNotificationEvent(), true);

            notificationEvent.setGroupId(notificationGroup.getId());
            notificationEvent.setNotificationTemplateId(notificationTemplate.getId());
            notificationEvent.setNextExecutionAt(nextExecutionAt);
            // isComplete true separates scheduled events from drafts saved by
            // saveNotificationDraft.
            notificationEvent.setIsComplete(true);

            // The event is saved before it is handed to the scheduler or the async sender, so both
            // receive an entity with its id.
            notificationEvent = notificationEventService.saveNotificationEvent(notificationEvent);

            // Dispatch is chosen from the saved entity's schedule type. Timed events go to the
            // cron scheduler, NOW events are sent through AsyncLazyService together with the
            // original group DTO, and any other type is only saved.
            if (notificationEvent.getConditionalScheduleType() == ConditionalScheduleType.REPEAT
                    || notificationEvent.getConditionalScheduleType() == ConditionalScheduleType.ONE_TIME) {
                notificationCronScheduler.scheduleNotification(notificationEvent);
            } else if (notificationEvent.getConditionalScheduleType() == ConditionalScheduleType.NOW) {
                // The group DTO passed here is the caller's input, not the converted saved group.
                asyncLazyService.sendImmediatePersistentNotification(notificationEvent, notificationDto.getNotificationGroup());
            }


            return notificationConvertor.convert(notificationEvent);
        }
        return null;
    }

    /**
     * Renames the upload with a millisecond suffix so repeated uploads of one file name get
     * distinct keys, then stores it in the configured bucket and returns its URL. S3 and IO
     * failures print a stack trace and return null, so callers must handle a null result.
     */
    @Override
    public NotificationImageUploadResponseDto uploadNotificationImage(MultipartFile imageFile) {

        try {
            // The original name comes from the Commons file item, so the argument must be a
            // CommonsMultipartFile. Any other implementation fails this cast with a
            // ClassCastException, which is not caught below.
            String currentName = ((CommonsMultipartFile)imageFile).getFileItem().getName();
            // Example: "banner.png" uploaded when getMillis() is 12345 becomes "banner_12345.png".
            // The base name and extension are split by FilenameUtils, so only the last dot
            // separates them.
            String newFileName = FilenameUtils.getBaseName(currentName) + "_" + new DateTime().getMillis() + "." + FilenameUtils.getExtension(currentName);
            MultipartFile mockFile = new MockMultipartFile(newFileName, newFileName, imageFile.getContentType(),imageFile.getBytes());

            // The empty string is passed as the third argument, and S3Service returns the URL that
            // the DTO carries.
            String url = s3Service.uploadFile(baseURL, bucketName,"",mockFile);
            return new NotificationImageUploadResponseDto(url);
        } catch (S3UploadException e) {
            e.printStackTrace();
        } catch (S3Error s3Error) {
            s3Error.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends one push straight to a registered test device, with no template, group or event
     * records and no scheduling. An unknown device id throws DeviceNotFoundException instead of
     * returning false. The boolean result is whatever the FCM send reports.
     */
    @Override
    public boolean sendTestNotification(String deviceId, NotificationTemplateDto notificationTemplateDto)
            throws URISyntaxException, DeviceNotFoundException {

        NotificationTestingDevice notificationTestingDevice = notificationTestingDeviceService.getTestingDevice(deviceId);

        if (null == notificationTestingDevice) {
            throw new DeviceNotFoundException("Device Not found: " + deviceId);
        }

        // Fields are copied one by one from the template DTO into the payload, so a template field
        // added later reaches test pushes only if it is added here too.
        SentNotificationData sentNotificationData = new SentNotificationData(notificationTemplateDto.getCampaignName(),
                notificationTemplateDto.getNotificationTitle(), notificationTemplateDto.getNotificationContent(),
                notificationTemplateDto.getNotificationType(), notificationTemplateDto.getNotificationAction(),
                notificationTemplateDto.getImageUrl(), notificationTemplateDto.getWebpageUrl(), -1L, notificationTemplateDto.getMetadata()
        );

        // The FCM sender takes a list of keys, so the single device key is wrapped in a
        // one-element list.
        List<String> fcmKeys = new ArrayList<>();
        fcmKeys.add(notificationTestingDevice.getFcmKey());

        return pushNotificationService.sendFcmNotification(fcmKeys, sentNotificationData);
    }

    /**
     * Builds one summary row per event returned for the given timestamp, with counts added up from
     * send history. Each event triggers one template lookup, one trigger list query and three
     * count queries. searchKey does not take part in the lookup.
     */
    @Override
    public List<NotificationSummaryReportDto> getNotificationSummaryReport(String searchKey, DateTime afterTimestamp) {
        List<NotificationEvents> notificationEventsList = notificationEventService.getNotificationCreatedBeforeTimestamp(afterTimestamp);

        List<NotificationSummaryReportDto> reports = new ArrayList<>();
        for (NotificationEvents notificationEvent : notificationEventsList) {

            NotificationTemplate notificationTemplate = notificationTemplateService.getNotificationTemplate(notificationEvent.getNotificationTemplateId());

            // Counts are scoped to the queue trigger ids created for this event, not to the event
            // id directly.
            List<Long> notificationTriggers = notificationQueueService.getNotificationTriggerList(notificationEvent.getId());

            Integer openedCount = notificationHistoryService.getCount(notificationTriggers, Arrays.asList(NotificationStatusType.OPENED));
            Integer deliveredCount = notificationHistoryService.getCount(notificationTriggers, Arrays.asList(NotificationStatusType.DELIVERED));
            // FAILED is counted together with SENT, so the sent figure is attempts, not successes.
            Integer sentCount = notificationHistoryService.getCount(notificationTriggers, Arrays.asList(NotificationStatusType.SENT, NotificationStatusType.FAILED));

            // The totals are cumulative, so each later status also counts toward the earlier ones.
            // Example: 5 SENT, 1 FAILED, 3 DELIVERED and 2 OPENED give sentCount 11,
            // deliveredCount 5 and openedCount 2.
            NotificationSummaryReportDto notificationReportDto = NotificationSummaryReportDto.builder()
                    .id(notificationEvent.getId())
                    .title(notificationTemplate.getTitle())
                    .content(notificationTemplate.getContent())
                    .nextExecutionAt(notificationEvent.getNextExecutionAt())
                    .sentCount(sentCount + deliveredCount + openedCount)
                    .deliveredCount(deliveredCount + openedCount)
                    .openedCount(openedCount)
                    .isActive(notificationEvent.getIsActive())
                    .createdTimestamp(notificationEvent.getCreatedTimestamp())
                    .build();

            reports.add(notificationReportDto);

        }

        return reports;
    }

    /**
     * Lists one row per history record for an event's triggers, joined with its user. History is
     * loaded once and users in one batch, so the number of queries does not grow with the number
     * of rows.
     */
    @Override
    public List<NotificationReportDto> getNotificationReport(Long notificationEventId) {

        List<Long> notificationTriggers = notificationQueueService.getNotificationTriggerList(notificationEventId);

        List<NotificationHistory> sentNotifications = notificationHistoryService.getNotificationHistory(notificationTriggers);

        // A set removes duplicate user ids before the batch user lookup.
        Set<Long> userIdSet = sentNotifications.stream().map(x -> x.getUserId()).collect(Collectors.toSet());

        List<Long> userIdList = new ArrayList<>();
        userIdList.addAll(userIdSet);

        // Inactive users are included in the lookup, so past sends to users who are now inactive
        // still appear.
        Map<Long, User> userMap = userService.getUserMapIgnoreIsActive(userIdList);

        List<NotificationReportDto> notificationReportDtoList = new ArrayList<>();
        for (NotificationHistory sentNotification : sentNotifications) {
            // History rows whose user is not found at all are dropped silently, so the report can
            // have fewer rows than there are history records.
            if (userMap.containsKey(sentNotification.getUserId())) {
                notificationReportDtoList.add(notificationHistoryConvertor.convert(sentNotification, userMap.get(sentNotification.getUserId())));
            }
        }

        return notificationReportDtoList;

    }

    @Override
    public String getLandingUrl(NotificationType notificationType) {
        return notificationDefaultLandingUrl;
    }

    /**
     * Wraps a title and body into an INFORMATION template that opens the default landing URL in a
     * webview. Metadata comes from the details DTO, then the call goes through
     * sendCustomPersistentNotification. A null sendSchedule sends now, otherwise the notification
     * is sent once at that time.
     */
    @Override
    public boolean sendPersistentNotificationToUser(Long userId, String notificationTitle, String notificationBody,
                                                    String notificationCampaign, DateTime sendSchedule,
                                                    Long actionUserId,
                                                    String senderReferenceName, Long senderReferenceId,
                                                    NotificationDetailsDto details)
            throws UnknownOperatorException, UnknownKeywordException, SQLSyntaxException, InvalidCronExpressionException {

        NotificationTemplateDto notificationTemplateDto = NotificationTemplateDto.builder()
                .notificationAction(NotificationAction.WEBVIEW)
                .notificationType(NotificationType.INFORMATION)
                .webpageUrl(getLandingUrl(NotificationType.INFORMATION))
                .notificationTitle(notificationTitle)
                .notificationContent(notificationBody)
                .metadata(getMetaData(details))
                .campaignName(notificationCampaign)
                .createdBy(actionUserId)
                .lastUpdatedBy(actionUserId)
                .build();

        return sendCustomPersistentNotification(notificationTemplateDto, userId, sendSchedule, actionUserId, senderReferenceName, senderReferenceId);

    }

    /**
     * Works like the overload above but serializes the whole details map as metadata. The template
     * type is still INFORMATION.
     */
    @Override
    public boolean sendPersistentNotificationToUser(Long userId, String notificationTitle, String notificationBody,
                                                    String notificationCampaign, DateTime sendSchedule,
                                                    Long actionUserId,
                                                    String senderReferenceName, Long senderReferenceId,
                                                    Map<String, NotificationValueDto> details, String notificationType)
            throws UnknownOperatorException, UnknownKeywordException, SQLSyntaxException, InvalidCronExpressionException {

        NotificationTemplateDto notificationTemplateDto = NotificationTemplateDto.builder()
                .notificationAction(NotificationAction.WEBVIEW)
                .notificationType(NotificationType.INFORMATION)
                .webpageUrl(getLandingUrl(NotificationType.INFORMATION))
                .notificationTitle(notificationTitle)
                .notificationContent(notificationBody)
                .metadata(getMetaData(details))
                .campaignName(notificationCampaign)
                .createdBy(actionUserId)
                .lastUpdatedBy(actionUserId)
                .build();

        return sendCustomPersistentNotification(notificationTemplateDto, userId, sendSchedule, actionUserId, senderReferenceName, senderReferenceId);

    }

    /**
     * A null map yields null metadata. Otherwise the map is written as a JSON object keyed by its
     * entries.
     */
    private String getMetaData(Map<String, NotificationValueDto> details) {
        String retVal = null;
        if (null != details) {
            try {
                // On serialization failure no metadata is saved.
                retVal = objectMapper.writeValueAsString(details);
            } catch (JsonProcessingException e) {
                log.error("failed to fetch meta data from notification details {}", details);
            }
        }
        return retVal;
    }

    /**
     * Metadata is produced only when the nested mileageUstaadNotificationDto is present. Only its
     * getNotificationDto() value is serialized, and the rest of the details object is ignored.
     */
    private String getMetaData(NotificationDetailsDto details) {
        String retVal = null;
        if (null != details && null != details.mileageUstaadNotificationDto) {
            try {
                retVal = objectMapper.writeValueAsString(details.mileageUstaadNotificationDto.getNotificationDto());
            } catch (JsonProcessingException e) {
                log.error("failed to fetch meta data from notification details {}", details);
            }
        }
        return retVal;
    }

    /**
     * Sends a template to one user by building a single-user group and a SCHEDULED event, then
     * running the full scheduleNotification path. The template DTO passed in is changed in place,
     * because its created-by and updated-by fields are overwritten. Returns true only when the
     * saved event comes back with an id.
     */
    @Override
    public boolean sendCustomPersistentNotification(NotificationTemplateDto notificationTemplateDto, Long userId,
                                                    DateTime sendSchedule,
                                                    Long actionUserId,
                                                    String senderReferenceName, Long senderReferenceId)
            throws UnknownOperatorException, UnknownKeywordException, InvalidCronExpressionException {

        // A null acting user is recorded as user 1, so audit fields are never null.
        if(null == actionUserId){
            actionUserId = 1L;
        }
        notificationTemplateDto.setCreatedBy(actionUserId);
        notificationTemplateDto.setLastUpdatedBy(actionUserId);

        // Group condition: user_id in (userId)
        LogicNode conditionsTree = LogicNode.builder()
                .value("$in")
                .leftNode(LogicNode.builder().value("@user_id").build())
                .rightNode(LogicNode.builder().value(String.valueOf(userId)).build())
                .build();

        // The group is saved as inactive. Its tree is an $in node with the @user_id field on the
        // left and the single user id on the right.
        NotificationGroupDto notificationGroupDto = NotificationGroupDto.builder()
                .groupName("Selected Pilot")
                .conditionsTree(conditionsTree)
                .isActive(false)
                .createdBy(actionUserId)
                .lastUpdatedBy(actionUserId)
                .build();

        // No schedule means send now through the NOW path, while a given time means a ONE_TIME
        // cron run at that time.
        ConditionalScheduleType conditionalScheduleType = ConditionalScheduleType.NOW;

        // In the NOW case the current time still fills sendSchedule, because the cron string and
        // the end timestamp below are both derived from it.
        if (null == sendSchedule) {
            sendSchedule = DateTime.now();
        } else {
            conditionalScheduleType = ConditionalScheduleType.ONE_TIME;
        }

        // The schedule is converted by TimeUtilsPrime before the cron string is built, so the cron
        // fields follow that converted time.
        sendSchedule = TimeUtilsPrime.getISTDateTime(sendSchedule);
        String cronExpression = TimeUtilsPrime.getCronExpression(sendSchedule);

        // An end time one day after the send time satisfies scheduleNotification's required end
        // timestamp. Example: a 14:00 send gives an end of 14:00 the next day.
        NotificationEventDto notificationEventDto = NotificationEventDto.builder()
                .eventType(NotificationEventType.SCHEDULED)
                .conditionalScheduleType(conditionalScheduleType)
                .schedule(cronExpression)
                .startTimestamp(DateTime.now())
                .endTimestamp(sendSchedule.plusDays(1))
                .createdBy(actionUserId)
                .lastUpdatedBy(actionUserId)
                .senderReferenceId(senderReferenceId)
                .senderReferenceName(senderReferenceName)
                .build();

        NotificationDto notificationDto = NotificationDto.builder()
                .notificationTemplate(notificationTemplateDto)
                .notificationGroup(notificationGroupDto)
                .notificationEvent(notificationEventDto)
                .build();

        // Any early null return inside scheduleNotification makes this method return false rather
        // than throw.
        notificationDto = scheduleNotification(notificationDto);

        // An id on the returned event shows that it was saved.
        return (null != notificationDto
                && null != notificationDto.getNotificationEvent()
                && null != notificationDto.getNotificationEvent().getId());
    }

    /**
     * Delegates formatting to the template service, which fills the type's message with the user
     * id and the named parameters.
     */
    @Override
    public String getNotificationBodyFromTemplate(Long userId, PilotAppNotificationType pilotAppNotificationType,
                                                  Map<String, String> parameters) {
        return pilotAppNotificationTemplateService.getNotificationFormattedString(pilotAppNotificationType, userId, parameters);
    }

    /**
     * Reads pilot notification rows from the first sheet of an .xlsx upload, matches their
     * employee codes to active users and passes everything to AsyncLazyService for scheduling.
     * Returns the employee codes that were matched, so codes missing from the result had no active
     * user. A file with no rows returns null.
     */
    @Override
    public List<String> bulkNotificationUploadByExcel(MultipartFile multipartFile, Long actionUserId) throws InvalidInputException {

        List<PilotNotificationExcelEntry> pilotNotifications = null;

        // Both the stream and the workbook are closed when the block exits. XSSFWorkbook accepts
        // only the .xlsx format.
        try (InputStream inputStream = multipartFile.getInputStream();
             Workbook workbook = new XSSFWorkbook(inputStream)) {
            Sheet sheet = workbook.getSheetAt(0);
            List<HashMap<String, String>> data = ExcelUtils.getData(sheet);
            ObjectMapper mapper = new ObjectMapper();
            // ExcelUtils gives each row as a map from column header to cell text, and Jackson maps
            // each map onto an entry object by property name.
            pilotNotifications = data.stream().map( x -> mapper.convertValue(x, PilotNotificationExcelEntry.class)).collect(Collectors.toList());
        } catch (Exception e) {
            // Every failure in reading or mapping, whether IO, format or conversion, becomes the
            // same InvalidInputException, and the cause is not kept.
            throw new InvalidInputException("Something is wrong with your input file. Please check.");
        }

        if(!CollectionUtils.isEmpty(pilotNotifications)) {
            // The delay comes from a property and defaults to 30 minutes when the property is not
            // set.
            int delayMinutes = primePropertyService.getInteger(PrimePropertyName.NOTIFICATION_DASHBOARD_BULK_UPLOAD_DELAY_MINUTES, 30);
            DateTime notificationSchedule = null;
            // A zero or negative delay leaves the schedule null. With 30, sending is set for 30
            // minutes from now.
            if(delayMinutes>0) {
                notificationSchedule = DateTime.now().plusMinutes(delayMinutes);
            }
            List<String> empCodeList = pilotNotifications.stream().map(x->x.getPilotEmpCode()).collect(Collectors.toList());
            // Only active users are matched, so rows for inactive or unknown codes have no user in
            // the list passed on.
            List<User> userList = userService.findByActiveEmpCode(empCodeList);
            asyncLazyService.scheduleBulkNotification(pilotNotifications, userList, notificationSchedule, actionUserId);
            // Emp codes are read from the found users, not from the sheet, so duplicates or order
            // may differ from the input rows.
            return userList.stream().map(x->x.getEmpCode()).collect(Collectors.toList());
        }
        // An empty sheet schedules nothing and returns null, not an empty list.
        return null;
    }

}
