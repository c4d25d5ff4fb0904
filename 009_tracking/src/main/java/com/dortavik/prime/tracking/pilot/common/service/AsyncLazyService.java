/*
 * Runs work off the caller's thread: each public method is marked @Async and hands its arguments
 * to one other bean, covering pilot app notifications, activity state follow-up, persistent and
 * bulk notifications, address transliteration, email, duty-event and ticketing calls, plus logging
 * of auto-allocation pool counts. Spring runs these methods asynchronously only when they are
 * called through the bean's proxy from another bean; a call from inside this class runs on the
 * same thread. Every method returns void, so the caller gets no result and exceptions thrown by a
 * delegate do not come back to it.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.NotificationDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.TicketDto2;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.HomeAwayList;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.PilotAutoAllocationParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationGroupDto;
import com.dortavik.prime.tracking.pilot.common.enums.AlertTicketChangeType;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationEvents;
import com.dortavik.prime.tracking.pilot.common.pojo.notification.PilotNotificationExcelEntry;
import com.dortavik.prime.tracking.pilot.common.scheduler.notification.NotificationDispatcher;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppNotificationService;
import com.dortavik.prime.tracking.pilot.common.service.external.ReverieTransliterationService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationEventService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationService;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class AsyncLazyService {

  private static final Logger log = LoggerFactory.getLogger(AsyncLazyService.class);

  @Lazy
  @Autowired
  private PilotAppNotificationService pilotAppNotificationService;

  @Autowired
  private ActivityService pilotActivityService;

  @Autowired
  VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired
  SchedulerLogService schedulerLogService;

  @Autowired
  NotificationDispatcher notificationDispatcher;

  @Autowired
  NotificationEventService notificationEventService;

  @Autowired
  NotificationService notificationService;

  @Autowired
  ReverieTransliterationService reverieTransliterationService;

  @Autowired
  TranslationService translationService;

  @Autowired
  EmailService emailService;

  @Autowired
  private DriverErpService driverErpService;

  @Autowired
  private TicketingService ticketingService;

  /**
   * Passes the journey id straight through; the caller returns before
   * vehicleTrackingTriggerService finishes.
   */
  @Async
  public void deleteNonTrip(Long journeyId) {
    vehicleTrackingTriggerService.allPilotsRemoved(journeyId);
  }

  /**
   * The three notify overloads differ only in what the caller has at hand (duty plus activity,
   * duty plus activity id and action outcome, or activity alone); each forwards its arguments
   * unchanged to pilotAppNotificationService.
   */
  @Async
  public void notify(PilotDuty duty, PilotActivity activity, PilotAppNotificationType notificationType,
      PilotAppNotificationType.UpdateType updateType,
      HistoryTriggerSource source) {
    pilotAppNotificationService.sendActiveActivityNotification(duty, activity, notificationType, updateType, source);
  }

  @Async
  public void notify(PilotDuty duty, Long activityId, PilotDutyActionType actionType, int success, HistoryTriggerSource source) {
    pilotAppNotificationService.notify(duty, activityId, actionType, success, source);
  }

  @Async
  public void notify(PilotActivity activity, PilotAppNotificationType notificationType, PilotAppNotificationType.UpdateType updateType,
      HistoryTriggerSource source) {
    pilotAppNotificationService.notify(activity, notificationType, updateType, source);
  }

  @Async
  public void sendScheduledNotifications(Long pilotId, NotificationDetailsDto details,
      PilotAppNotificationType notificationType) {
    pilotAppNotificationService.sendCustomNotifications(pilotId, details, notificationType);
  }

  @Async
  public void sendEmptyHiddenNotifications(Long pilotId, PilotAppNotificationType notificationType){
    pilotAppNotificationService.sendEmptyHiddenNotification(pilotId, notificationType);
  }

  /**
   * Lets the activity service's post-transition work run in the background; oldStatus and
   * newStatus are passed as given, with no check here that they differ.
   */
  @Async
  public void afterActivityStateChangeAsync(PilotActivity pilotActivity, ActivityStatus oldStatus, ActivityStatus newStatus) {
    pilotActivityService.afterActivityStateChangeAsync(pilotActivity, oldStatus, newStatus);
  }

  @Async
  public void sendImmediatePersistentNotification(NotificationEvents notificationEvent,
                                                  NotificationGroupDto notificationDto) {
    // The event is marked inactive and saved only after dispatchV2 returns normally; if dispatch
    // throws, the save is skipped, the stored event keeps its active flag, and the error is only
    // logged.
    try {
      notificationDispatcher.dispatchV2(notificationEvent, notificationDto);
      notificationEvent.setIsActive(false);
      notificationEventService.saveNotificationEvent(notificationEvent);
    } catch (Exception e) {
      log.error("Error occurred while sending immediate notification {}", e);
    }
  }

  @Async
  public void scheduleBulkNotification(List<PilotNotificationExcelEntry> pilotNotifications, List<User> userList,
                                       DateTime notificationSchedule, Long actionUserId) {

    // Indexes users by employee code; when two users share a code the merge function keeps the one
    // met first in userList, e.g. users 7 and 9 both with code E1 map E1 to user 7.
    Map<String, User> empCodeUserMap = userList.stream().collect(Collectors.toMap(x -> x.getEmpCode(),
        x -> x, (c1, c2) -> c1));

    for (PilotNotificationExcelEntry pilotNotification: pilotNotifications) {
      // Each entry has its own try block, so a failure for one pilot is logged and the loop moves
      // on; entries whose employee code matches no user are skipped without a log line.
      try {
        User user = empCodeUserMap.get(pilotNotification.getPilotEmpCode());
        if (null != user) {
          notificationService.sendPersistentNotificationToUser(user.getId(), pilotNotification.getNotificationTitle(),
              pilotNotification.getNotificationBody(), pilotNotification.getNotificationCampaign(),
              notificationSchedule, actionUserId, null, null,
              null);
        }
      } catch (Exception e) {
        log.error("Exception occurred while scheduling bulk notification {}", e);
      }
    }
  }

  /**
   * PrimeException is declared, but since the method runs asynchronously and returns void, an
   * exception from the transliteration call does not reach the original caller.
   */
  @Async
  public void generateTransliteration(List<String> addressList, String dortavikLanguageSymbol) throws PrimeException {
    // CollectionUtils.isEmpty and StringUtils.isEmpty treat null the same as empty, so a null list
    // or language symbol also ends the call with nothing saved.
    if (CollectionUtils.isEmpty(addressList) || StringUtils.isEmpty(dortavikLanguageSymbol)) {
      return;
    }
    Map<String, String> transliteratedStrings = reverieTransliterationService.
        getAddressTransliteration(addressList, dortavikLanguageSymbol);
    // Translations are written only when the transliteration service returned at least one entry.
    if (!CollectionUtils.isEmpty(transliteratedStrings)) {
      translationService.saveTranslations(transliteratedStrings, dortavikLanguageSymbol);
    }
  }

  @Async
  public void sendEmail(String receiverEmailId, String subject, String fileNameStr, SXSSFWorkbook csvReport) {
    // Wraps the single address in a one-element list and sends the workbook with the fixed body
    // text PFA.
    emailService.sendMail(Collections.singletonList(receiverEmailId), fileNameStr,
        subject, "PFA", csvReport);
  }

  @Async
  public void sendEmail(List<String> recipients, String subject, String body, File attachment){
    // The delegate sends synchronously, but because it runs on the async thread the caller still
    // does not wait for delivery.
    emailService.sendEmailSynchronousWithPrimeId(recipients, subject, body, attachment);
  }

  @Async
  public void notifyPilotDutyEvent(Long pilotId, String event, DateTime eventTimestamp){
    driverErpService.notifyPilotDutyEvent(pilotId, event, eventTimestamp);
  }

  @Async
  public void sendToTicketingService(String marker, AlertTicketChangeType type, TicketDto2 ticketGenerationDto) {
    // DateTime.now() is evaluated when the task runs, so the timestamp sent can be later than the
    // moment sendToTicketingService was called.
    ticketingService.sendToTicketingService(marker, type, ticketGenerationDto, DateTime.now());
  }

  /**
   * Logs, per node, the trackings waiting for pilots and the home, away and away dry-run pilots
   * offered for them.
   */
  @Async
  public void printBeforeStatsForAutoAllocation(
      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> demandPool,
      Map<NodeDto, HomeAwayList> supplyPool, PilotAutoAllocationParamsDto inputParams) {
    // Trackings for a node are summed over all its next-node lists, e.g. lists of 2 and 3
    // trackings log 5; the maps are read when the task runs, so the counts reflect their contents
    // at that time, not at the call.
    demandPool.forEach((node, trackingsByNextNode) -> log.info(
        "{} AUTO ALLOCATION BEFORE: node {} trackings {}", inputParams.getLogMarker(), node,
        trackingsByNextNode.values().stream().mapToInt(List::size).sum()));
    supplyPool.forEach((node, pilots) -> log.info(
        "{} AUTO ALLOCATION BEFORE: node {} home pilots {} away pilots {} away dry-run pilots {}",
        inputParams.getLogMarker(), node, countPilots(pilots.getHomePilots()),
        countPilots(pilots.getAwayPilots()), countPilots(pilots.getAwayDryPilots())));
  }

  /**
   * Logs how many of the trackings got pilots, and the pilots left in the pool per node.
   */
  @Async
  public void printAfterStatsForAutoAllocation(Map<Long, PilotManagementTripDto> trackingIdMatchListMap,
      List<CustomVehicleNodeTrackingDto> totalTrackings, Map<NodeDto, HomeAwayList> supplyPool,
      PilotAutoAllocationParamsDto inputParams) {
    // A null match map or tracking list logs 0; e.g. 12 matches out of 20 trackings logs allocated
    // trackings 12 of 20.
    log.info("{} AUTO ALLOCATION AFTER: allocated trackings {} of {}", inputParams.getLogMarker(),
        null == trackingIdMatchListMap ? 0 : trackingIdMatchListMap.size(),
        null == totalTrackings ? 0 : totalTrackings.size());
    // Uses the same per-node pool format as the before log, so the two can be compared node by
    // node to see how many pilots were taken.
    supplyPool.forEach((node, pilots) -> log.info(
        "{} AUTO ALLOCATION AFTER: node {} home pilots {} away pilots {} away dry-run pilots {}",
        inputParams.getLogMarker(), node, countPilots(pilots.getHomePilots()),
        countPilots(pilots.getAwayPilots()), countPilots(pilots.getAwayDryPilots())));
  }

  /**
   * Sums list sizes across all nodes of one pilot category, e.g. {A:[p1,p2], B:[p3]} gives 3; a
   * null map counts as 0.
   */
  private static int countPilots(Map<NodeDto, ? extends List<?>> pilotsByNode) {
    return null == pilotsByNode ? 0 : pilotsByNode.values().stream().mapToInt(List::size).sum();
  }
}
