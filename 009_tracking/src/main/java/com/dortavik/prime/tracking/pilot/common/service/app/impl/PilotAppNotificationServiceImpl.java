/*
 * Turns pilot duty and activity events, and other custom events, into messages for a pilot's
 * mobile app and phone. Each entry point resolves the pilot, checks on most paths whether that
 * pilot may receive notifications (primary pilots only when a property allows it), and picks an
 * active template for the notification type in the pilot's language, falling back to the default
 * language. getNotificationString fills the template from whichever parts of a
 * NotificationDetailsDto are set. The result goes out either as a persistent notification through
 * NotificationService or as SMS and FCM push, as the template's flags decide. Pushes tied to an
 * activity are recorded in Redis for an hour so isNotificationCached can report them.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.util.CollectionUtil;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.notification.LoadingUnloadingNotificationDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAppConstants;
import com.dortavik.prime.tracking.pilot.common.dto.NotificationDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.LocationDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotPenaltyNotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PushNotificationPayloadDTO;
import com.dortavik.prime.tracking.pilot.common.dto.notification.AccountablePilotNotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.ActivityAdvanceCreditDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.AdditionalFundNotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.DutyAdvanceCreditDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.ExpenseApprovalCreditDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.ExpenseRejectionDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.GenericNotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationValueDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.PilotNotificationWrapper;
import com.dortavik.prime.tracking.pilot.common.dto.notification.PilotTripAdvanceNotificationDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType.UpdateType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.app.Month;
import com.dortavik.prime.tracking.pilot.common.enums.notification.PilotAppNotificationTypeMapper;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppNotificationTemplate;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppUserProperty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotDevice;
import com.dortavik.prime.tracking.pilot.common.pojo.notification.SentNotificationData;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotAppNotificationTemplateRepository;
import com.dortavik.prime.tracking.pilot.common.repository.redis.PilotNotificationRedisRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.PushNotificationService;
import com.dortavik.prime.tracking.pilot.common.service.SmsService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppActivityService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppLocationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppNotificationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotDeviceService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationService;
import com.dortavik.prime.tracking.pilot.common.util.AuthenticationHelper;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class PilotAppNotificationServiceImpl implements PilotAppNotificationService {

  private static final Logger log = LoggerFactory.getLogger(PilotAppNotificationServiceImpl.class);

  /**
   * Key shape is the notification type name, a colon, then an id; the push path and
   * isNotificationCached build the same "TYPE:activityId" shape inline, so both must keep matching
   * for the cache check to find entries.
   */
  private static final String PILOT_NOTIFICATION_CACHE_KEY = "%s:%s";

  /**
   * Static and shared by every instance of this service, filled once in initialiseMap; an action
   * type with no entry here makes the duty/activity notify method return without sending anything.
   */
  public static HashMap<PilotDutyActionType, PilotAppNotificationType> successNotificationMap =
      new HashMap<>();

  @Autowired UserService userService;

  @Autowired SmsService smsService;

  @Autowired PushNotificationService pushNotificationService;

  @Autowired PilotDeviceService pilotDeviceService;

  @Autowired PilotAppNotificationTemplateRepository templateRepository;

  @Autowired PilotAppUserPropertyService pilotPropertyService;

  @Autowired ActivityService activityService;

  @Autowired PilotAppLocationService locationService;

  @Autowired PilotAppActivityService pilotAppActivityService;

  @Autowired DutyService dutyService;

  /**
   * Holds short-lived "TYPE:activityId" to pilot id entries written after a push, read back by
   * isNotificationCached.
   */
  @Autowired PilotNotificationRedisRepository pilotNotificationRedisRepository;

  @Autowired NotificationService notificationService;

  @Autowired private HubService hubService;

  /**
   * Used to turn the untyped payload carried by a PilotNotificationWrapper, or template
   * parameters, into typed DTOs or maps.
   */
  @Autowired
  @Qualifier("objectMapperWithIgnoreUnknown")
  private ObjectMapper objectMapper;

  @Autowired private PrimeNodeService nodeService;

  @Autowired private PrimePropertyService primePropertyService;

  /**
   * Runs after injection, so the map is ready before any notify call; the map lists exactly nine
   * action types, and only these can produce a success notification.
   */
  @PostConstruct
  void initialiseMap() {
    successNotificationMap.put(
        PilotDutyActionType.DUTY_ACCEPT, PilotAppNotificationType.DUTY_ACCEPT_SUCCESS);
    successNotificationMap.put(
        PilotDutyActionType.DUTY_START, PilotAppNotificationType.DUTY_START_SUCCESS);
    successNotificationMap.put(
        PilotDutyActionType.DUTY_END, PilotAppNotificationType.DUTY_END_SUCCESS);
    successNotificationMap.put(
        PilotDutyActionType.ACTIVITY_START_SCAN,
        PilotAppNotificationType.ACTIVITY_START_SCAN_SUCCESS);
    successNotificationMap.put(
        PilotDutyActionType.ACTIVITY_START, PilotAppNotificationType.ACTIVITY_START_SUCCESS);
    successNotificationMap.put(
        PilotDutyActionType.ACTIVITY_END, PilotAppNotificationType.ACTIVITY_END_SUCCESS);
    successNotificationMap.put(
        PilotDutyActionType.ACTIVITY_PLAN_REACHED,
        PilotAppNotificationType.ACTIVITY_PLAN_REACHED_SUCCESS);
    successNotificationMap.put(
        PilotDutyActionType.ACTIVITY_PLAN_LEFT,
        PilotAppNotificationType.ACTIVITY_PLAN_LEFT_SUCCESS);
    successNotificationMap.put(
        PilotDutyActionType.SWAP_PILOT, PilotAppNotificationType.SWAP_PILOT_SUCCESS);
  }

  /**
   * Runs asynchronously, so callers get no result or exception back; failures stay on the executor
   * thread.
   */
  @Override
  @Async
  public void notify(
      PilotDuty duty,
      Long activityId,
      PilotDutyActionType actionType,
      int success,
      HistoryTriggerSource source) {
    // Only successful actions are notified; any other value of success, such as 0, is silently
    // dropped.
    if (success == 1) {
      PilotAppNotificationType notificationType = successNotificationMap.get(actionType);
      if (notificationType == null) {
        return;
      }
      // Duty-level actions carry the duty itself, and the activity is looked up later as the
      // duty's latest one; the duty argument must be non-null or sendActiveActivityNotification
      // returns early.
      if (actionType == PilotDutyActionType.DUTY_ACCEPT
          || actionType == PilotDutyActionType.DUTY_START
          || actionType == PilotDutyActionType.DUTY_END) {
        sendActiveActivityNotification(duty, null, notificationType, null, source);
      } else if (actionType == PilotDutyActionType.ACTIVITY_START_SCAN
          || actionType == PilotDutyActionType.ACTIVITY_START
          || actionType == PilotDutyActionType.ACTIVITY_PLAN_REACHED
          || actionType == PilotDutyActionType.ACTIVITY_PLAN_LEFT
          || actionType == PilotDutyActionType.SWAP_PILOT
          || actionType == PilotDutyActionType.ACTIVITY_END) {
        // Activity-level actions ignore the duty argument and work from the activity fetched by
        // id, so activityId must identify an existing activity for these actions.
        PilotActivity activity = activityService.getById(activityId);
        sendActiveActivityNotification(null, activity, notificationType, null, source);
      }
    }
  }

  /**
   * Synchronous entry point for callers that already hold the activity and want to pass an
   * UpdateType through to the push payload.
   */
  @Override
  public void notify(
      PilotActivity activity,
      PilotAppNotificationType notificationType,
      UpdateType updateType,
      HistoryTriggerSource source) {
    sendActiveActivityNotification(null, activity, notificationType, updateType, source);
  }

  /**
   * Also asynchronous; a stale event is dropped silently rather than reported to the caller.
   */
  @Override
  @Async
  public void sendActiveActivityNotification(
      PilotDuty duty,
      PilotActivity activity,
      PilotAppNotificationType notificationType,
      UpdateType updateType,
      HistoryTriggerSource source) {
    // Activity path: the notification is sent only while the activity belongs to the pilot's
    // latest duty and is itself the duty's current activity.
    if (activity != null) {
      // The passed duty argument is overwritten here, so for activity events the duty always comes
      // from the pilot's latest duty, not from the caller.
      duty = dutyService.getLatestDutyByUserId(activity.getPilotId());
      // An activity from an older duty is ignored; for example, activity with pilotDutyId 40 while
      // the pilot's latest duty is 41 returns here.
      if (duty == null || !duty.getId().equals(activity.getPilotDutyId())) {
        return;
      }
      PilotActivity latestActivity =
          pilotAppActivityService.getLatestActivityByDutyId(duty.getId(), null);
      // If the duty has a latest activity, the event is dropped when this activity is inactive
      // (anything other than the Boolean.TRUE instance, including null) or is not that latest one;
      // when the duty has no latest activity at all, the check is skipped.
      if (latestActivity != null
          && (activity.getIsActive() != Boolean.TRUE
              || !latestActivity.getId().equals(activity.getId()))) {
        return;
      }
      // Activities that the app would not display are suppressed, except for the new-duty
      // notification, which still goes out.
      if (!pilotAppActivityService.isActivityEligibleToShow(activity)) {
        if (notificationType != PilotAppNotificationType.PILOT_DUTY_NEW) {
          return;
        }
      }
    } else {
      // Duty path: without a duty there is nothing to address, so it returns.
      if (duty == null) {
        return;
      }
      // May be null when the duty has no activity yet; getNotificationString then skips all
      // activity placeholders.
      activity = pilotAppActivityService.getLatestActivityByDutyId(duty.getId(), null);
    }
    // The recipient is the duty's pilot, which for the activity path is the pilot of the
    // activity's latest duty.
    User pilot = userService.findById(duty.getPilotId());
    createAndSendNotifications(
        pilot, new NotificationDetailsDto(activity, duty, null), notificationType, updateType, source);
  }

  @Override
  public void sendEmptyHiddenNotification(User user, PilotAppNotificationType notificationType) {
    // Only users whose role value equals the PILOT role and who pass the primary-pilot check get
    // this push; a null user is ignored.
    if (null != user
        && user.getRole() == UserRole.PILOT.getValue()
        && isNotificationToBeSentToPilot(user)) {
      // The template is looked up in English only, with no fallback, while the default language is
      // what gets passed on for month names.
      PilotAppNotificationTemplate template =
          templateRepository.findTop1ByNoticationTypeAndLanguageAndIsActive(
              notificationType.name(), SupportedLanguage.ENGLISH, Boolean.TRUE);
      sendPushNotification(
          user,
          new NotificationDetailsDto(),
          getNotificationId(),
          template,
          notificationType,
          PilotAppConstants.DEFAULT_LANGUAGE,
          null,
          HistoryTriggerSource.PILOT_APP);
    }
  }

  @Override
  public void sendEmptyHiddenNotification(
      Long pilotId, PilotAppNotificationType notificationType) {
    User user = userService.findById(pilotId);
    sendEmptyHiddenNotification(user, notificationType);
  }

  @Override
  public void sendCustomNotifications(
      Long pilotId, PilotNotificationWrapper pilotNotificationWrapper) {
    NotificationDetailsDto details;

    switch (pilotNotificationWrapper.getNotificationType()) {
      // Each case picks the DTO class whose fields getNotificationString reads for that type; a
      // payload that does not convert makes objectMapper throw before anything is sent.
      case DUTY_ADVANCE_CREDIT:
        details =
            new NotificationDetailsDto(
                objectMapper.convertValue(
                    pilotNotificationWrapper.getNotificationDto(), DutyAdvanceCreditDto.class));
        break;
      case ACTIVITY_ADVANCE_CREDIT:
        // Activity advance credits are enriched with vehicle and node data from the stored
        // activity before sending.
        details = new NotificationDetailsDto(getActivityAdvanceCreditDto(pilotNotificationWrapper));
        break;
      case EXPENSE_APPROVAL_CREDIT:
        details =
            new NotificationDetailsDto(
                objectMapper.convertValue(
                    pilotNotificationWrapper.getNotificationDto(), ExpenseApprovalCreditDto.class));
        break;
      case EXPENSE_REJECTION:
        details =
            new NotificationDetailsDto(
                objectMapper.convertValue(
                    pilotNotificationWrapper.getNotificationDto(), ExpenseRejectionDto.class));
        break;
      // Initiation reuses the activity advance DTO class but, unlike ACTIVITY_ADVANCE_CREDIT, is
      // not enriched from the activity.
      case ACTIVITY_ADVANCE_INITIATION:
        details =
            new NotificationDetailsDto(
                objectMapper.convertValue(
                    pilotNotificationWrapper.getNotificationDto(), ActivityAdvanceCreditDto.class));
        break;
      case CASH_ADDITIONAL_FUND_APPROVAL:
      case CASHLESS_ADDITIONAL_FUND_APPROVAL:
        details =
            new NotificationDetailsDto(
                objectMapper.convertValue(
                    pilotNotificationWrapper.getNotificationDto(),
                    AdditionalFundNotificationDto.class));
        break;
      case LOADING:
      case TOUCHING:
      case UNLOADING:
        details =
            new NotificationDetailsDto(
                objectMapper.convertValue(
                    pilotNotificationWrapper.getNotificationDto(),
                    LoadingUnloadingNotificationDto.class));
        break;
      // Types not converted here leave details null so the chained checks below can handle the
      // special types and the generic case.
      default:
        details = null;
    }
    // Converted types are sent and the method returns, so the trip-advance logic below never runs
    // for them.
    if (null != details) {
      sendCustomNotifications(pilotId, details, pilotNotificationWrapper.getNotificationType());
      return;
    } else if (PilotAppNotificationType.PILOT_TRIP_ADVANCE.equals(
        pilotNotificationWrapper.getNotificationType())) {
      PilotTripAdvanceNotificationDto notificationDto =
          objectMapper.convertValue(
              pilotNotificationWrapper.getNotificationDto(),
              PilotTripAdvanceNotificationDto.class);
      log.info("PILOT_TRIP_ADVANCE notificationDto {}", notificationDto);
      details = new NotificationDetailsDto(notificationDto);
      String hubCode = notificationDto.getHubCode();
      PilotActivity activity = null;
      // First choice is the active activity whose id came with the payload.
      if (null != notificationDto.getActivityId()) {
        activity = activityService.getByIdAndIsActive(notificationDto.getActivityId());
      }
      // Fallback when no active activity was found: the pilot's latest dry-run activity from the
      // given hub, where the hub is treated as a pitstop node.
      if (null == activity && null != hubCode) {
        Hub hub = hubService.findByHubCode(hubCode);
        if (null != hub) {
          activity =
              activityService.getLatestActivity(
                  ActivityType.DRY_RUN, pilotId, hub.getNodeDto(), NodeType.PITSTOP);
        }
      }
      if (null != activity) {
        log.info("activity found {}", activity.getId());
        // The activity's end node is looked up as a hub so the template can show the next hub
        // code; an unknown end node leaves nextHubCode unset.
        Long nextHubId = activity.getEndNodeId();
        Hub nextHub = hubService.findByHubId(nextHubId);
        if (null != nextHub) {
          notificationDto.setNextHubCode(nextHub.getCode());
        }
        // A start event stamped with the current time is created for the found activity,
        // independent of whether the notification is later delivered.
        activityService.createActivityStartEvent(activity, DateTime.now());
      } else {
        log.info("no active activity found");
      }
    } else if (PilotAppNotificationType.PILOT_TRIP_ADVANCE_ACTIVITY_CANCEL.equals(
        pilotNotificationWrapper.getNotificationType())) {
      // The cancel payload is cast directly to Double; any other payload type makes the cast throw
      // before sending.
      details = new NotificationDetailsDto();
      details.setAmount((Double) pilotNotificationWrapper.getNotificationDto());
    } else {
      // Every remaining type passes the raw payload to the generic details constructor.
      details = new NotificationDetailsDto(pilotNotificationWrapper.getNotificationDto());
    }
    sendCustomNotifications(pilotId, details, pilotNotificationWrapper.getNotificationType());
  }

  /**
   * Converts the payload and fills vehicle number and start/end nodes from the stored activity;
   * the activity id in the payload must resolve to an activity, because the fields are read from
   * it without a null check.
   */
  private ActivityAdvanceCreditDto getActivityAdvanceCreditDto(
      PilotNotificationWrapper pilotNotificationWrapper) {
    ActivityAdvanceCreditDto activityAdvanceCreditDto =
        objectMapper.convertValue(
            pilotNotificationWrapper.getNotificationDto(), ActivityAdvanceCreditDto.class);
    PilotActivity activity = activityService.getById(activityAdvanceCreditDto.getActivityId());
    activityAdvanceCreditDto.setVehicleNumber(activity.getVehicleNumber());
    activityAdvanceCreditDto.setStartNodeDto(activity.getStartNode());
    activityAdvanceCreditDto.setEndNodeDto(activity.getEndNode());
    // The DTO receives the node service, letting it work with the node data set on it.
    activityAdvanceCreditDto.setNodeService(nodeService);
    return activityAdvanceCreditDto;
  }

  @Override
  public void sendCustomNotifications(
      Long pilotId, NotificationDetailsDto details, PilotAppNotificationType notificationType) {
    if (null == details) {
      return;
    }
    // The pilot may come back null for an unknown id; both send paths then refuse it at the
    // primary-pilot check, except the new-duty type on the SMS/FCM path.
    User pilot = userService.findById(pilotId);

    switch (notificationType) {
      case DUTY_ADVANCE_CREDIT:
        createAndSendPersistentNotification(
            pilot, details, notificationType, HistoryTriggerSource.SYSTEM);
        break;
      case ACTIVITY_ADVANCE_CREDIT:
      case ACTIVITY_ADVANCE_INITIATION:
      case CASH_ADDITIONAL_FUND_APPROVAL:
      case CASHLESS_ADDITIONAL_FUND_APPROVAL:
      case LOADING:
      case TOUCHING:
      case UNLOADING:
        createAndSendPersistentNotification(
            pilot, details, notificationType, HistoryTriggerSource.SYSTEM);
        break;
      case EXPENSE_APPROVAL_CREDIT:
      case NOT_CONFIRMED_PENALTY:
      case NOT_REPORTED_PENALTY:
      case LATE_REPORTED_PENALTY:
      case P2P_AFTER_CHANGEOVER_WAIT_TIME_EXCEEDED:
      case P2P_AFTER_REPORT_WAIT_TIME_EXCEEDED:
      case PILOT_LEAVE_SHIFT_NOT_CONFIRMED:
      case PILOT_LEAVE_SHIFT_ON_DUTY:
      case MILEAGE_USTAAD_FOR_HUB:
      case MILEAGE_USTAAD_SELECTION:
      case POD_NOT_UPLOADED_PILOT_NOTIFICATION:
      case POD_UPLOADED_PILOT_NOTIFICATION:
      case PILOT_TRIP_ADVANCE:
      case PILOT_TRIP_ADVANCE_ACTIVITY_CANCEL:
      case ACTIVITY_START_AWAY_LOCATION:
      case BEAT_EXTENSION_RECOMMEND:
        createAndSendPersistentNotification(
            pilot, details, notificationType, HistoryTriggerSource.SYSTEM);
        break;
      case EXPENSE_REJECTION:
        createAndSendPersistentNotification(
            pilot, details, notificationType, HistoryTriggerSource.SYSTEM);
        break;
      // Leave decisions and indiscipline penalties are persistent notifications attributed to the
      // PSE source rather than SYSTEM.
      case PILOT_LEAVE_APPROVED:
      case PILOT_LEAVE_REJECTED:
      case PILOT_INDISCIPLINE_PENALTY:
        createAndSendPersistentNotification(
            pilot, details, notificationType, HistoryTriggerSource.PSE);
        break;
      // These two types go through SMS/push with PSE as the source.
      case PILOT_LEAVE:
      case NEW_DUTY_WITH_BONUS:
        createAndSendNotifications(
            pilot, details, notificationType, null, HistoryTriggerSource.PSE);
        break;
      // Any type not listed, such as the duty and activity success types, uses the template's
      // SMS/push flags with SYSTEM as the source.
      default:
        createAndSendNotifications(
            pilot, details, notificationType, null, HistoryTriggerSource.SYSTEM);
        break;
    }
  }

  /**
   * Returns the language stored in the pilot's app property, or the default language when no
   * property or language is set; pilot must be non-null.
   */
  private SupportedLanguage getNotificationLanguage(User pilot) {
    SupportedLanguage language = PilotAppConstants.DEFAULT_LANGUAGE;
    PilotAppUserProperty pilotProperty = pilotPropertyService.getUserProperty(pilot.getId());
    if (null != pilotProperty && pilotProperty.getLanguage() != null) {
      language = pilotProperty.getLanguage();
    }
    return language;
  }

  @Override
  public void createAndSendPersistentNotification(
      User pilot,
      NotificationDetailsDto details,
      PilotAppNotificationType notificationType,
      HistoryTriggerSource source) {

    // Covers a null pilot too, which is refused here before any field of it is read.
    if (!isNotificationToBeSentToPilot(pilot)) {
      log.info("Not sending the notification to primary pilot");
      return;
    }

    SupportedLanguage language = getNotificationLanguage(pilot);
    PilotAppNotificationTemplate template =
        templateRepository.findTop1ByNoticationTypeAndLanguageAndIsActive(
            notificationType.name(), language, Boolean.TRUE);
    // Falls back to the default-language template when the pilot's language has none; language is
    // switched only when the fallback exists, so month names match the template actually used.
    if (null == template && language != PilotAppConstants.DEFAULT_LANGUAGE) {
      template =
          templateRepository.findTop1ByNoticationTypeAndLanguageAndIsActive(
              notificationType.name(), PilotAppConstants.DEFAULT_LANGUAGE, Boolean.TRUE);
      if (null != template) {
        language = PilotAppConstants.DEFAULT_LANGUAGE;
      }
    }
    // Null when no template is found in either language, in which case a null message is sent.
    String message = getNotificationString(pilot, details, template, language);
    try {
      // Title and category are both the type name with underscores turned into spaces, e.g.
      // EXPENSE_REJECTION becomes "EXPENSE REJECTION"; the source name records who triggered it.
      notificationService.sendPersistentNotificationToUser(
          pilot.getId(),
          notificationType.name().replaceAll("_", " "),
          message,
          notificationType.name().replaceAll("_", " "),
          null,
          null,
          source.name(),
          null,
          details);
    } catch (Exception e) {
      log.error("unable to push persistent notification for event {}", notificationType.name(), e);
    }
  }

  /**
   * Returns false for a null user; otherwise true when the user is explicitly not a primary pilot,
   * or when the PRIMARY_PILOT_NOTIFICATION_ENABLE property (default false) is true. A null primary
   * flag counts as primary: with the flag null and the property unset, the result is false.
   */
  private boolean isNotificationToBeSentToPilot(final User user) {
    if (user != null) {
      final Boolean isNotificationEnabledForPrimaryPilot =
          primePropertyService.getValueOrDefault(
              PrimePropertyName.PRIMARY_PILOT_NOTIFICATION_ENABLE, Boolean.FALSE, Boolean.class);
      final boolean canSendNotification =
          BooleanUtils.isFalse(user.getIsPrimaryPilot())
              || BooleanUtils.isTrue(isNotificationEnabledForPrimaryPilot);
      return canSendNotification;
    }
    return false;
  }

  @Override
  public void createAndSendNotifications(
      User pilot,
      NotificationDetailsDto details,
      PilotAppNotificationType notificationType,
      UpdateType updateType,
      HistoryTriggerSource source) {
    log.info("Sending notifications {},", notificationType);
    // New-duty notifications bypass the primary-pilot check; pilot must still be non-null because
    // its id is read just below.
    if (!PilotAppNotificationType.PILOT_DUTY_NEW.equals(notificationType)
        && !isNotificationToBeSentToPilot(pilot)) {
      log.info("Not sending the notification for primary pilot");
      return;
    }

    // Same language choice and fallback as getNotificationLanguage and the persistent path.
    SupportedLanguage language = PilotAppConstants.DEFAULT_LANGUAGE;
    PilotAppUserProperty pilotProperty = pilotPropertyService.getUserProperty(pilot.getId());
    if (null != pilotProperty && pilotProperty.getLanguage() != null) {
      language = pilotProperty.getLanguage();
    }
    PilotAppNotificationTemplate template =
        templateRepository.findTop1ByNoticationTypeAndLanguageAndIsActive(
            notificationType.name(), language, Boolean.TRUE);
    if (null == template && language != PilotAppConstants.DEFAULT_LANGUAGE) {
      template =
          templateRepository.findTop1ByNoticationTypeAndLanguageAndIsActive(
              notificationType.name(), PilotAppConstants.DEFAULT_LANGUAGE, Boolean.TRUE);
      if (null != template) {
        language = PilotAppConstants.DEFAULT_LANGUAGE;
      }
    }

    // A fresh 4-character id per call, generated even if no push is sent; the push payload carries
    // it.
    String notificationId = getNotificationId();
    log.info("Notification id {}", notificationId);

    // Flags are compared with 1, so only a value of exactly 1 enables a channel; SMS is sent
    // before the push.
    if (template != null && template.getEnableSms() == 1) {
      log.info("template is : " + template);
      sendSms(pilot, details, template, language);
    }

    if (template != null && template.getEnableFcm() == 1) {
      log.info("template is : " + template);
      sendPushNotification(
          pilot, details, notificationId, template, notificationType, language, updateType, source);
    }
  }

  /**
   * The text is built from the same template as the push; the message is dropped when the pilot
   * has no contact number.
   */
  private void sendSms(
      User pilot,
      NotificationDetailsDto details,
      PilotAppNotificationTemplate template,
      SupportedLanguage language) {
    String sms = getNotificationString(pilot, details, template, language);

    if (null != pilot.getContactNo()) {
      smsService.sendSms(pilot.getContactNo(), sms);
    }
  }

  /**
   * Pushes only to the pilot's active device and only when it has an FCM key; otherwise logs and
   * sends nothing.
   */
  private void sendPushNotification(
      User pilot,
      NotificationDetailsDto details,
      String notificationId,
      PilotAppNotificationTemplate template,
      PilotAppNotificationType notificationType,
      SupportedLanguage language,
      UpdateType updateType,
      HistoryTriggerSource source) {
    PilotDevice device = pilotDeviceService.getActiveDevice(pilot.getId());
    if (null != device && null != device.getFcmKey()) {

      String message = getNotificationString(pilot, details, template, language);
      // A null message, from a missing template, is sent as an empty string; the payload carries
      // ids and type for the app.
      pushNotificationService.sendPushNotification(
          pilot.getId(),
          "ACME",
          message != null ? message : "",
          getPayload(notificationId, notificationType, updateType, source, details),
          Arrays.asList(device.getFcmKey()),
          false);

      // Records that this type was pushed for this activity: key "TYPE:activityId", e.g.
      // "DUTY_START_SUCCESS:77", maps to the pilot id and expires after 60 minutes, which
      // isNotificationCached checks.
      if (details.pilotActivity != null) {
        pilotNotificationRedisRepository.set(
            String.format("%s:%s", notificationType.name(), details.pilotActivity.getId()),
            pilot.getId(),
            60,
            TimeUnit.MINUTES);
      }
    } else {
      log.error("device/fcm-key not found for pilot {}", pilot.getId());
    }
  }

  /**
   * Builds the app-side payload; the duty id is set only when details carry a duty, so
   * activity-only or custom pushes have no duty id.
   */
  private Object getPayload(
      String notificationId,
      PilotAppNotificationType notificationType,
      UpdateType updateType,
      HistoryTriggerSource source,
      final NotificationDetailsDto notificationDetailsDto) {
    PushNotificationPayloadDTO payload = new PushNotificationPayloadDTO();
    payload.setNotificationId(notificationId);
    payload.setType(notificationType);
    payload.setUpdateType(updateType);
    payload.setSource(source);
    if (null != notificationDetailsDto && null != notificationDetailsDto.pilotDuty) {
      payload.setDutyId(notificationDetailsDto.pilotDuty.getId());
    }
    return payload;
  }

  /**
   * Returns null without a template. Otherwise it fills a placeholder map from every non-null part
   * of details and substitutes it into the chosen template text. Blocks run in a fixed order and
   * several write the same key (vehicleNumber, amount, pilotName, tripDate, endPlace,
   * acceptByTime, reportTime, reportLocation), so a later block overwrites an earlier one when
   * both parts are present.
   */
  private String getNotificationString(
      User pilot,
      NotificationDetailsDto details,
      PilotAppNotificationTemplate template,
      SupportedLanguage language) {
    if (template == null) {
      return null;
    }

    Map<String, String> valuesMap = new HashMap<>();

    if (null != details.pilotActivity) {
      valuesMap.put("vehicleNumber", details.pilotActivity.getVehicleNumber());
      // The activity's expected start is shown in IST; e.g. a start at 09:05 IST gives tripTime
      // "9:05" and tripDate "3 " plus the month name in the template language.
      DateTime istDate =
          details.pilotActivity.getExpectedStartTimestamp().toDateTime(ChronosConstants.IST);
      // Hour is a plain int and minute is padded to two digits, in IST.
      valuesMap.put(
          "tripTime", String.format("%d:%02d", istDate.getHourOfDay(), istDate.getMinuteOfHour()));
      valuesMap.put(
          "tripDate", istDate.getDayOfMonth() + " " + getMonth(istDate.getMonthOfYear(), language));
      // An unresolvable end node gives an empty endPlace rather than a null value.
      LocationDTO endLocation =
          locationService.getLocation(
              details.pilotActivity.getEndNodeId(), details.pilotActivity.getEndNodeType());
      valuesMap.put("endPlace", endLocation == null ? "" : endLocation.getName());
    }

    if (null != details.pilotDuty) {
      DateTime istDate =
          details.pilotDuty.getExpectedReportTimestamp().toDateTime(ChronosConstants.IST);
      valuesMap.put(
          "reportDate", istDate.getDayOfMonth() + " " + getMonth(istDate.getMonthOfYear(), language));
      valuesMap.put(
          "reportTime", String.format("%d:%02d", istDate.getHourOfDay(), istDate.getMinuteOfHour()));
      LocationDTO reportLocation =
          locationService.getLocation(
              details.pilotDuty.getReportingNodeId(), details.pilotDuty.getReportingNodeType());
      valuesMap.put("reportLocation", reportLocation == null ? "" : reportLocation.getName());
      // duty has to be accepted within 10 minutes of its creation
      DateTime acceptByTime =
          details
              .pilotDuty
              .getCreatedTimestamp()
              .plus(600000L)
              .toDateTime(ChronosConstants.IST);
      valuesMap.put(
          "acceptByTime",
          String.format("%d:%02d", acceptByTime.getHourOfDay(), acceptByTime.getMinuteOfHour()));
      // createdTime is not zero-padded: 14:05 becomes "14:5".
      DateTime createdTime = details.pilotDuty.getCreatedTimestamp().toDateTime(ChronosConstants.IST);
      valuesMap.put("createdTime", createdTime.getHourOfDay() + ":" + createdTime.getMinuteOfHour());
    }

    if (null != details.pilotTrip) {
      valuesMap.put("vehicleNumber", details.pilotTrip.getVehicleNumber());
      DateTime istDate = details.pilotTrip.getActualStartTime().toDateTime(ChronosConstants.IST);
      valuesMap.put(
          "tripDate", istDate.getDayOfMonth() + " " + getMonth(istDate.getMonthOfYear(), language));
      LocationDTO startLocation =
          locationService.getLocation(
              details.pilotTrip.getStartNodeId(), details.pilotTrip.getStartNodeType());
      valuesMap.put("startPlace", startLocation == null ? "" : startLocation.getName());
      LocationDTO endLocation =
          locationService.getLocation(
              details.pilotTrip.getEndNodeId(), details.pilotTrip.getEndNodeType());
      valuesMap.put("endPlace", endLocation == null ? "" : endLocation.getName());
      // Stoppage time is taken as minutes and split into hours and minutes, e.g. 135 gives "2h
      // 15min" and 60 gives "1h "; a positive value under one minute gives an empty string.
      Double unsTime = details.pilotTrip.getUnscheduledStoppageTime();
      if (null != unsTime && unsTime > 0) {
        int unsInHour = (int) Math.floor(unsTime / 60);
        int unsInMinutes = (int) Math.floor(unsTime % 60);
        valuesMap.put(
            "stoppageTime",
            (unsInHour > 0 ? unsInHour + "h " : "") + (unsInMinutes > 0 ? unsInMinutes + "min" : ""));
      }
    }

    // fill pilot leave details (3.6E06 is the number of milliseconds in an hour)
    if (null != details.pilotLeave) {
      DateTime startTimestamp =
          details.pilotLeave.getStartTimestamp().toDateTime(ChronosConstants.IST);
      DateTime endTimestamp = details.pilotLeave.getEndTimestamp().toDateTime(ChronosConstants.IST);
      // Leave length is rounded to whole hours, e.g. 9 h 40 min gives 9.67 and then "10"; the
      // leave times themselves print unpadded minutes such as "8:5 12 " plus the month.
      Duration leaveDuration = new Duration(startTimestamp, endTimestamp);
      String leaveHours = Long.toString(Math.round(leaveDuration.getMillis() * 1.0 / 3.6E06));
      valuesMap.put(
          "startTime",
          startTimestamp.getHourOfDay()
              + ":"
              + startTimestamp.getMinuteOfHour()
              + " "
              + startTimestamp.getDayOfMonth()
              + " "
              + getMonth(startTimestamp.getMonthOfYear(), language));
      valuesMap.put(
          "endTime",
          endTimestamp.getHourOfDay()
              + ":"
              + endTimestamp.getMinuteOfHour()
              + " "
              + endTimestamp.getDayOfMonth()
              + " "
              + getMonth(endTimestamp.getMonthOfYear(), language));
      // The approver id must resolve to a user, since its first name is read without a null check.
      String approvedBy = userService.findById(details.pilotLeave.getApprovedBy()).getFirstName();
      valuesMap.put("userName", approvedBy);
      valuesMap.put("leaveHours", leaveHours);

      // Hours from now until leave start, rounded; negative once the leave has started.
      String leaveStartInHours =
          Long.toString(
              Math.round(
                  new Duration(DateTime.now(), startTimestamp).getMillis() * 1.0 / 3.6E06));
      valuesMap.put("leaveStartInHours", leaveStartInHours);
      // With a duty present, both differences are measured from the duty's expected report time to
      // the leave start and to the leave end respectively.
      if (details.pilotDuty != null) {
        String leaveIncreasedByHours =
            Long.toString(
                Math.round(
                    new Duration(details.pilotDuty.getExpectedReportTimestamp(), startTimestamp)
                            .getMillis()
                        * 1.0
                        / 3.6E06));
        valuesMap.put("leaveIncreasedByHours", leaveIncreasedByHours);
        String increasedLeaveTime =
            Long.toString(
                Math.round(
                    new Duration(details.pilotDuty.getExpectedReportTimestamp(), endTimestamp)
                            .getMillis()
                        * 1.0
                        / 3.6E06));
        valuesMap.put("increasedLeaveTime", increasedLeaveTime);
      }
    }

    // fill other details
    if (null != details.pilotActivityUnsDto) {
      // The date placeholder is yesterday in IST, formatted day-dash-month, e.g. "4-" plus the
      // month name.
      DateTime dateTime = new DateTime().withZone(ChronosConstants.IST).minusDays(1);
      log.info(
          "End node is : "
              + details.pilotActivityUnsDto.getToLocation()
              + details.pilotActivityUnsDto.getToLocationId());
      valuesMap.put("date", dateTime.getDayOfMonth() + "-" + getMonth(dateTime.getMonthOfYear(), language));
      valuesMap.put("vehicleNumber", details.pilotActivityUnsDto.getVehicleNumber());
      valuesMap.put("startNode", details.pilotActivityUnsDto.getFromLocation());
      valuesMap.put("endNode", details.pilotActivityUnsDto.getToLocation());
      valuesMap.put("tollNames", details.pilotActivityUnsDto.getNodesIdentified());
    }
    // Pilot name and employee code are available to every template whenever a pilot is given.
    if (null != pilot) {
      valuesMap.put("pilotFirstName", pilot.getFirstName());
      valuesMap.put("pilotEmpcode", pilot.getEmpCode());
    }

    if (null != details.pilotPenaltyNotificationDto) {
      PilotPenaltyNotificationDto penalty = details.pilotPenaltyNotificationDto;
      // The penalty type picks the placeholders: confirm-by time for not-confirmed, amount for
      // indiscipline, and expected report time for the rest, with late-report penalties also
      // getting actual time, lateness in minutes and rest hours.
      if (penalty.getNotificationType().equals(PilotAppNotificationType.NOT_CONFIRMED_PENALTY)) {
        DateTime confirmBy = penalty.getConfirmBy().withZone(ChronosConstants.IST);
        valuesMap.put(
            "confirmBy",
            String.format("%d:%02d", confirmBy.getHourOfDay(), confirmBy.getMinuteOfHour()));
      } else if (penalty
          .getNotificationType()
          .equals(PilotAppNotificationType.PILOT_INDISCIPLINE_PENALTY)) {
        valuesMap.put("amount", penalty.getAmount().toString());
      } else {
        DateTime expectedReportTime = penalty.getExpectedReportTime().withZone(ChronosConstants.IST);
        valuesMap.put(
            "expectedReportTime",
            String.format(
                "%d:%02d", expectedReportTime.getHourOfDay(), expectedReportTime.getMinuteOfHour()));
        if (penalty.getNotificationType().equals(PilotAppNotificationType.LATE_REPORTED_PENALTY)) {
          DateTime actualReportTime = penalty.getActualReportTime().withZone(ChronosConstants.IST);
          valuesMap.put(
              "actualReportTime",
              String.format(
                  "%d:%02d", actualReportTime.getHourOfDay(), actualReportTime.getMinuteOfHour()));
          valuesMap.put("lateByHours", penalty.getLateByMins().toString() + " min(s)");
          valuesMap.put("restHours", penalty.getRestHours().toString() + " hour(s)");
        }
      }
    }
    // The placement timestamp is shown in IST in day-month-year hour-minute form with 24-hour,
    // zero-padded fields.
    if (null != details.podNotificationDto) {
      valuesMap.put("cwhLocation", details.podNotificationDto.getCwhLocation());
      DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm");
      valuesMap.put(
          "placementTime",
          dateTimeFormatter.print(
              new DateTime(details.podNotificationDto.getPlacementTimestamp())
                  .withZone(ChronosConstants.IST)));
    }
    if (null != details.pilotTripAdvanceNotificationDto) {
      if (null != details.pilotTripAdvanceNotificationDto.getAmount()) {
        valuesMap.put("amount", details.pilotTripAdvanceNotificationDto.getAmount().toString());
      }
      if (null != details.pilotTripAdvanceNotificationDto.getHubCode()) {
        valuesMap.put("hubCode", details.pilotTripAdvanceNotificationDto.getHubCode());
      }
      if (null != details.pilotTripAdvanceNotificationDto.getNextHubCode()) {
        valuesMap.put("nextHubCode", details.pilotTripAdvanceNotificationDto.getNextHubCode());
      }
      if (null != pilot) {
        valuesMap.put("pilotName", pilot.getFirstName());
      }
    }
    // The duty advance, expense and accountable-pilot blocks read the pilot's or DTO's names
    // without null checks, so these parts need a non-null pilot or names.
    if (null != details.getDutyAdvanceCreditDto()) {
      valuesMap.put("amount", String.valueOf(details.getDutyAdvanceCreditDto().getAmount()));
      valuesMap.put("pilotName", pilot.getFirstName());
      valuesMap.put(
          "approvedAmount", String.valueOf(details.getDutyAdvanceCreditDto().getApprovedAmount()));
    }
    if (null != details.getExpenseApprovalCreditDto()) {
      ExpenseApprovalCreditDto dto = details.getExpenseApprovalCreditDto();
      valuesMap.put("pilotName", pilot.getFirstName());
      valuesMap.put("amount", String.valueOf(dto.getAmount()));
      valuesMap.put("expenseType", dto.getExpenseType());
      valuesMap.put("expenseName", dto.getExpenseName());
      valuesMap.put("sectionDetails", dto.getSectionDetails());
      valuesMap.put("vehicleNumber", dto.getVehicleNumber());
      // dutyStartDate is null unless the duty exists and is completed.
      valuesMap.put("dutyStartDate", getDutyStartDate(dto.getDutyId(), language));
    }
    if (null != details.getExpenseRejectionDto()) {
      valuesMap.put("amount", String.valueOf(details.getExpenseRejectionDto().getAmount()));
      valuesMap.put("expenseType", details.getExpenseRejectionDto().getExpenseType());
      valuesMap.put("pilotName", pilot.getFirstName());
      valuesMap.put("expenseName", details.getExpenseRejectionDto().getExpenseName());
      valuesMap.put("sectionDetails", details.getExpenseRejectionDto().getSectionDetails());
      valuesMap.put("vehicleNumber", details.getExpenseRejectionDto().getVehicleNumber());
      valuesMap.put(
          "dutyStartDate",
          getDutyStartDate(details.getExpenseRejectionDto().getDutyId(), language));
    }
    // A top-level amount, such as the trip advance cancel amount, overwrites any amount set above.
    if (null != details.getAmount()) {
      valuesMap.put("amount", details.getAmount().toString());
    }
    if (null != details.getActivityAdvanceCreditDto()) {
      ActivityAdvanceCreditDto dto = details.getActivityAdvanceCreditDto();
      valuesMap.put("pilotName", dto.getPilotName());
      valuesMap.put("amount", String.valueOf(dto.getAmount()));
      valuesMap.put("vehicleNumber", dto.getVehicleNumber());
      valuesMap.put("activitySectionDetails", dto.getDisplayName());
      valuesMap.put("approvedAmount", String.valueOf(dto.getApprovedAmount()));
    }
    if (null != details.getAccountablePilotNotificationDto()) {
      AccountablePilotNotificationDto dto = details.getAccountablePilotNotificationDto();
      valuesMap.put("pilotName", dto.getCurrentPilot().getFirstName());
      valuesMap.put("vehicleNumber", dto.getVehicleNumber());
      valuesMap.put("accountablePilot", dto.getAccountablePilot().getFirstName());
    }
    // Duration is whole hours truncated, e.g. 5 h 59 min gives "5"; start and end use the same
    // dd-MM-yyyy HH:mm IST format as POD placement.
    if (null != details.getAutoAbsentDto()) {
      DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm");
      valuesMap.put(
          "startDate",
          dateTimeFormatter.print(
              details.getAutoAbsentDto().getStartTimestamp().withZone(ChronosConstants.IST)));
      valuesMap.put(
          "endDate",
          dateTimeFormatter.print(
              details.getAutoAbsentDto().getEndTimestamp().withZone(ChronosConstants.IST)));
      valuesMap.put("startHub", details.getAutoAbsentDto().getStartNode().getDisplayName());
      valuesMap.put("endHub", details.getAutoAbsentDto().getEndNode().getDisplayName());
      valuesMap.put(
          "durationInHours",
          Long.toString(
              new Duration(
                      details.getAutoAbsentDto().getStartTimestamp(),
                      details.getAutoAbsentDto().getEndTimestamp())
                  .getStandardHours()));
    }
    if (null != details.getAdditionalFundNotificationDto()) {
      valuesMap.put("amount", details.getAdditionalFundNotificationDto().getAmount());
      valuesMap.put("location", details.getAdditionalFundNotificationDto().getLocation());
      valuesMap.put("name", details.getAdditionalFundNotificationDto().getPilotName());
      valuesMap.put("vehicleNumber", details.getAdditionalFundNotificationDto().getVehicleNumber());
    }
    if (null != details.getLoadingUnloadingNotificationDto()) {
      valuesMap.put("pilotName", (null != pilot ? pilot.getNameDetailsFromUser() : null));
      valuesMap.put("vehicleNumber", details.getLoadingUnloadingNotificationDto().getVehicleNumber());
      valuesMap.put("cwhName", details.getLoadingUnloadingNotificationDto().getCwhName());
    }
    if (null != details.getBeatRecommendNotificationDto()) {
      valuesMap.put(
          "destinationPitstop", details.getBeatRecommendNotificationDto().getDestinationPitstop());
      valuesMap.put(
          "beatExtendedPitstop", details.getBeatRecommendNotificationDto().getBeatExtendedPitstop());
      valuesMap.put(
          "vehicleNumber", details.getBeatRecommendNotificationDto().getVehicleNumber());
    }

    if (null != details.getEWayBillExpiryHoursLeft()) {
      valuesMap.put("hoursLeft", String.valueOf(details.getEWayBillExpiryHoursLeft()));
    }

    if (null != details.getEWayBillNumber()) {
      valuesMap.put("BillNumber", details.getEWayBillNumber());
    }

    // These values overwrite the duty-derived acceptByTime, reportTime and reportLocation and are
    // used as their toString text.
    if (null != details.pilotNewDutyDto) {
      valuesMap.put("acceptByTime", details.pilotNewDutyDto.getAcceptByTime().toString());
      valuesMap.put("reportTime", details.pilotNewDutyDto.getReportTime().toString());
      valuesMap.put("reportLocation", details.pilotNewDutyDto.getPlacementLocation().toString());
    }

    // StrSubstitutor replaces ${key} placeholders from the map and leaves placeholders whose key
    // is absent untouched in the text.
    StrSubstitutor sub = new StrSubstitutor(valuesMap);
    String toReplaceStr = template.getSmsTemplate();
    // The SMS template is used unless SMS is off (0) and FCM is on (1); a template with both
    // enabled therefore pushes the SMS text too.
    if (template.getEnableSms() == 0 && template.getEnableFcm() == 1) {
      toReplaceStr = template.getPushNotificationTemplate();
    }
    String resolvedString = sub.replace(toReplaceStr);
    log.info("Notification String {}", resolvedString);
    return resolvedString;
  }

  /**
   * Returns the actual report date, day plus month name, only for a completed duty; a null id,
   * unknown duty or other state yields null.
   */
  private String getDutyStartDate(Long dutyId, SupportedLanguage language) {
    PilotDuty pilotDuty = null;
    if (null != dutyId) {
      pilotDuty = dutyService.findOne(dutyId);
    }
    if (null != pilotDuty && PilotDutyState.COMPLETED.equals(pilotDuty.getDutyState())) {
      DateTime istDate = pilotDuty.getActualReportTimestamp().toDateTime(ChronosConstants.IST);
      return istDate.getDayOfMonth() + " " + getMonth(istDate.getMonthOfYear(), language);
    }
    return null;
  }

  /**
   * Short random id for the push payload; it is not checked for uniqueness.
   */
  private String getNotificationId() {
    return AuthenticationHelper.generateRandomPassword(4);
  }

  /**
   * Month number 1 to 12 maps to the Month constants by declaration order, so 1 selects the first;
   * an out-of-range number or failed lookup is logged and gives an empty string.
   */
  private String getMonth(int i, SupportedLanguage language) {
    try {
      Month mon = Month.values()[i - 1];
      return mon.get(language.name());
    } catch (Exception e) {
      log.error("Exception e {}", e);
    }
    return "";
  }

  @Override
  public boolean isNotificationCached(PilotAppNotificationType type, Long activityId) {
    return null != pilotNotificationRedisRepository.get(String.format("%s:%s", type.name(), activityId));
  }

  @Override
  public void sendCustomNotification(GenericNotificationDto notificationDto) {
    final User pilot = userService.findById(notificationDto.getPilotId());

    // A null pilot from an unknown id also stops here, before its id is read.
    if (!isNotificationToBeSentToPilot(pilot)) {
      log.info("Not sending the custom notification for primary pilot");
      return;
    }

    final PilotAppNotificationTypeMapper notificationTypeMapper =
        notificationDto.getNotificationTypeMapper();
    PilotDevice device = pilotDeviceService.getActiveDevice(pilot.getId());
    if (device != null && device.getFcmKey() != null) {
      final PilotAppNotificationType notificationType =
          notificationTypeMapper.getPilotAppNotificationType();
      // A caller-supplied title wins over the mapper's default.
      final String title =
          notificationDto.getTitle() != null
              ? notificationDto.getTitle()
              : notificationTypeMapper.getDefaultTitle();
      String message =
          notificationService.getNotificationBodyFromTemplate(
              pilot.getId(),
              notificationType,
              objectMapper.convertValue(
                  notificationDto.getTemplateParams(),
                  new TypeReference<Map<String, String>>() {}));
      SentNotificationData data = new SentNotificationData();
      data.setTitle(title);
      data.setMessage(message);
      data.setNotificationAction(notificationTypeMapper.getNotificationAction());
      data.setNotificationType(notificationTypeMapper.getNotificationType());
      data.setWebviewUrl(notificationService.getLandingUrl(data.getNotificationType()));
      data.setTopic(notificationType.name());
      // -1 marks that this push comes from no notification trigger record.
      data.setNotificationTriggerId(-1L);
      try {
        boolean sent =
            pushNotificationService.sendFcmNotification(
                Collections.singletonList(device.getFcmKey()), data);
        log.info(
            "Push notification sent {} to user {}, notification {}",
            sent,
            pilot.getId(),
            notificationTypeMapper);
      } catch (URISyntaxException e) {
        // Only URI failures are caught; other exceptions from the FCM call propagate to the
        // caller.
        log.error("Failed to send push notification. Exception ", e);
      }
    } else {
      log.error(
          "Device or FCM key not found for user id {}. Cannot send notification {}",
          pilot.getId(),
          notificationTypeMapper);
    }
  }

  /**
   * Strict variant for caller-supplied values: every name inside braces in the chosen template
   * must be a key of details, or it throws instead of sending text with gaps.
   */
  private String getNotificationString(
      Map<String, NotificationValueDto> details, PilotAppNotificationTemplate template) {

    StrSubstitutor sub = new StrSubstitutor(details);
    String toReplaceStr = template.getSmsTemplate();
    if (0 == template.getEnableSms() && 1 == template.getEnableFcm()) {
      toReplaceStr = template.getPushNotificationTemplate();
    }
    // Matches any brace-delimited name, so "${amount}" contributes "amount"; names are stripped of
    // the braces below.
    Pattern patternFromTemplate = Pattern.compile("\\{([^}]+)\\}");
    Matcher matcherFromTemplate = patternFromTemplate.matcher(toReplaceStr);
    Set<String> detailsFromTemplate = new HashSet<String>();
    Set<String> customDetails;
    if (null != details) {
      customDetails = details.keySet();
    } else {
      customDetails = Collections.emptySet();
    }

    while (matcherFromTemplate.find()) {
      detailsFromTemplate.add(
          matcherFromTemplate
              .group()
              .substring(1, matcherFromTemplate.group().length() - 1));
    }

    log.info("Custom Details {}", customDetails);
    log.info("Details From Template {}", detailsFromTemplate);
    // A template with no placeholders is returned as is, even when details is null or empty.
    if (CollectionUtil.isEmpty(detailsFromTemplate)) {
      return toReplaceStr;
    } else if (customDetails.isEmpty() || !customDetails.containsAll(detailsFromTemplate)) {
      throw new PrimeException("The details are not correct for the notification type");
    }

    // Substitution uses each NotificationValueDto's string form as the placeholder value.
    String resolvedString = sub.replace(toReplaceStr);
    log.info("Notification String {}", resolvedString);
    return resolvedString;
  }

  @Override
  public void sendLoadingUnloadingNotification(
      LoadingUnloadingNotificationDto loadingUnloadingNotificationDto) {
    if (null != loadingUnloadingNotificationDto.getPilotId()) {
      switch (loadingUnloadingNotificationDto.getClientWarehouseType()) {
        case ORIGIN:
          sendCustomNotifications(
              loadingUnloadingNotificationDto.getPilotId(),
              new PilotNotificationWrapper(
                  PilotAppNotificationType.LOADING, loadingUnloadingNotificationDto));
          break;
        case DESTINATION:
          sendCustomNotifications(
              loadingUnloadingNotificationDto.getPilotId(),
              new PilotNotificationWrapper(
                  PilotAppNotificationType.UNLOADING, loadingUnloadingNotificationDto));
          break;
        case TOUCHING:
          sendCustomNotifications(
              loadingUnloadingNotificationDto.getPilotId(),
              new PilotNotificationWrapper(
                  PilotAppNotificationType.TOUCHING, loadingUnloadingNotificationDto));
          break;
      }
    } else {
      log.error(
          "Getting PilotId as null for vntId {}",
          loadingUnloadingNotificationDto.getVehicleNodeTrackingId());
    }
  }

  @Override
  public boolean sendCustomNotificationLite(
      Long pilotId, Map<String, NotificationValueDto> details, String notificationType) {

    // The pilot must resolve, because its id is read for the language lookup without a null check.
    User pilot = userService.findById(pilotId);

    SupportedLanguage language = getNotificationLanguage(pilot);

    PilotAppNotificationTemplate template =
        templateRepository.findTop1ByNoticationTypeAndLanguageAndIsActive(
            notificationType, language, Boolean.TRUE);

    log.debug("Fetching template {}", template);

    // Falls back to the default-language template; unlike the other paths, language is not reset
    // because it is not used again.
    if (null == template && language != PilotAppConstants.DEFAULT_LANGUAGE) {
      template =
          templateRepository.findTop1ByNoticationTypeAndLanguageAndIsActive(
              notificationType, PilotAppConstants.DEFAULT_LANGUAGE, Boolean.TRUE);
    }

    if (null != template) {
      // Throws PrimeException before sending when details do not cover the template's
      // placeholders.
      String message = getNotificationString(details, template);
      try {
        // The raw details map and the type name are passed along with the rendered message.
        notificationService.sendPersistentNotificationToUser(
            pilot.getId(),
            notificationType.replaceAll("_", " "),
            message,
            notificationType.replaceAll("_", " "),
            null,
            null,
            HistoryTriggerSource.SYSTEM.name(),
            null,
            details,
            notificationType);
        return true;

      } catch (Exception e) {
        log.error("unable to push persistent notification for event {}", notificationType, e);
        throw new PrimeException(e);
      }
    }
    return false;
  }

  @Override
  public void sendEWayBillAlert(
      User pilot,
      String BillNumber,
      PilotAppNotificationType notificationType,
      Integer hoursLeft) {
    NotificationDetailsDto notificationDetailsDto = new NotificationDetailsDto();
    notificationDetailsDto.setEWayBillExpiryHoursLeft(hoursLeft);
    notificationDetailsDto.setEWayBillNumber(BillNumber);
    createAndSendPersistentNotification(
        pilot, notificationDetailsDto, notificationType, HistoryTriggerSource.SYSTEM);
  }
}
