/*
 * Receives raw driving-behaviour messages for a vehicle and stores one event row for each
 * driving-pilot activity linked to that vehicle at the event time. After validation and saving,
 * each START row gets a delayed check. When an over-speeding or idling episode has no END row
 * inside its observe window, the check pushes a notification to the pilot. END rows written by
 * later messages are the shared state that decides whether an earlier START raises an alert.
 */
package com.dortavik.prime.tracking.pilot.common.service.drivingBehavior.impl;

import com.dortavik.athena.utility.dto.DrivingBehaviourDto;
import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.dortavik.prime.tracking.pilot.common.dto.NotificationDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.events.PilotDrivingNotificationDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.app.DrivingEventStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DrivingBehaviorEvent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.DrivingBehaviorEventRepo;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppNotificationService;
import com.dortavik.prime.tracking.pilot.common.service.drivingBehavior.DrivingBehaviorEventService;
import com.dortavik.prime.tracking.pilot.common.service.drivingBehavior.DrivingEventValidatorService;
import com.dortavik.prime.tracking.pilot.common.util.HelperFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class DrivingBehaviorEventServiceImpl implements DrivingBehaviorEventService {

  private static final Logger log = LoggerFactory
      .getLogger(DrivingBehaviorEventServiceImpl.class);

  /**
   * Over-speeding observe window in seconds, used both as the task delay and as the length of the
   * END-event search range.
   */
  private static int OVERSPEED_OBSERVE_SECONDS = 5;

  /**
   * Idling observe window in seconds, used the same way; idling waits ten times longer than
   * over-speeding.
   */
  private static int VEHICLE_IDLING_OBSERVE_SECONDS = 50;

  @Autowired
  private ActivityService activityService;

  @Autowired
  private DrivingEventValidatorService drivingEventValidatorService;

  @Autowired
  private DrivingBehaviorEventRepo drivingBehaviorEventRepo;

  @Autowired
  private PilotAppNotificationService pilotAppNotificationService;


  @Override
  public void onEventRecieve(DrivingBehaviourDto drivingBehaviorEvent) {
    log.info("DRIVING_BEHAVIOR_EVENT: {}", drivingBehaviorEvent.toString());
    processEvent(drivingBehaviorEvent);
  }

  /**
   * Returns only active events, sorted in place by event timestamp in ascending order, so callers
   * get them in time order.
   */
  @Override
  public List<DrivingBehaviorEvent> getByPilotActivityIdIn(List<Long> activityIds) {
    List<DrivingBehaviorEvent> events = drivingBehaviorEventRepo
        .findByActivityIdInAndIsActiveIsTrue(activityIds);
    events.sort(Comparator.comparing(DrivingBehaviorEvent::getEventTimestamp));
    return events;
  }


  /**
   * Validation runs before anything is stored, and only the rows returned by saveAll are handled.
   */
  private void processEvent(DrivingBehaviourDto drivingBehaviorEvent){
    drivingEventValidatorService.validateEvent(drivingBehaviorEvent);
    handleEvent(saveEvent(drivingBehaviorEvent));
  }


  /**
   * Only START rows are scheduled. END rows and rows with a null status are stored without an
   * alert and serve as evidence for the checks of earlier STARTs.
   */
  private void handleEvent(List<DrivingBehaviorEvent> drivingBehaviorEvents){
    List<DrivingBehaviorEvent> startEvents = drivingBehaviorEvents.stream()
        .filter(x-> DrivingEventStatus.START.equals(x.getEventStatus())
        ).collect(Collectors.toList());
    startEvents.forEach(this::scheduleToFireNotification);
  }

  /**
   * Behaviours other than OVER_SPEEDING and VEHICLE_IDLING are never eligible, so
   * getNotificationType is reached only for those two cases and its default branch is not hit from
   * here.
   */
  private boolean isEventEligibleForAlert(DrivingBehaviorEvent event){

    if(event == null){
        return false;
    }

    if(DrivingBehavior.OVER_SPEEDING.equals(event.getDrivingBehavior())){
      return isOverspeeding(event);
    } else if (DrivingBehavior.VEHICLE_IDLING.equals(event.getDrivingBehavior())){
      return isVehicleIdling(event);
    }
    return false;
  }

  // still idling if no END event was recorded within the observe window after the START
  private boolean isVehicleIdling(DrivingBehaviorEvent event){
    List<DrivingBehaviorEvent> endEvents = drivingBehaviorEventRepo
        .findByActivityIdAndDrivingBehaviorAndEventStatusAndEventTimestampBetweenAndIsActiveIsTrue(
        event.getActivityId(),
        DrivingBehavior.VEHICLE_IDLING, DrivingEventStatus.END,
        event.getEventTimestamp(), event.getEventTimestamp().plusSeconds(VEHICLE_IDLING_OBSERVE_SECONDS));
    return (CollectionUtils.isEmpty(endEvents));
  }

  // still overspeeding if no END event was recorded within the observe window after the START
  private boolean isOverspeeding(DrivingBehaviorEvent event){
    List<DrivingBehaviorEvent> endEvents = drivingBehaviorEventRepo
        .findByActivityIdAndDrivingBehaviorAndEventStatusAndEventTimestampBetweenAndIsActiveIsTrue(event.getActivityId(),
        DrivingBehavior.OVER_SPEEDING, DrivingEventStatus.END,
        (event.getEventTimestamp()), (event.getEventTimestamp().plusSeconds(OVERSPEED_OBSERVE_SECONDS)));
    return (CollectionUtils.isEmpty(endEvents));
  }

  /**
   * Each START event gets its own single-thread scheduler. For example, an over-speeding START at
   * 10:00:00 is checked about 5 seconds later against END rows in the range from 10:00:00 to
   * 10:00:05.
   */
  private void scheduleToFireNotification(DrivingBehaviorEvent event){
    ScheduledExecutorService scheduler
        = Executors.newSingleThreadScheduledExecutor();

     Runnable task = new Runnable() {
      @Override
      public void run() {
        try {
          // If no END row was found, the pilot from the event's activity is notified with the
          // behaviour name and its notification type.
          if (isEventEligibleForAlert(event)) {
            pilotAppNotificationService.sendCustomNotifications(event.getPilotId(),
                createNotificationDetail(event), getNotificationType(event));
          }
        } catch (Exception e){
          log.warn(e.getMessage());
        }
      }
    };

    // The check runs after the behaviour's observe window, so only END events stored by then are seen.
    int delay = DrivingBehavior.VEHICLE_IDLING.equals(event.getDrivingBehavior())
        ? VEHICLE_IDLING_OBSERVE_SECONDS : OVERSPEED_OBSERVE_SECONDS;
    scheduler.schedule(task, delay, TimeUnit.SECONDS);
    // Under the default ScheduledThreadPoolExecutor policy, shutdown still lets the task scheduled
    // above run, and the thread ends after it finishes.
    scheduler.shutdown();

  }

  /**
   * The payload carries the behaviour's enum name and the text from getNotificationMessage.
   */
  private NotificationDetailsDto createNotificationDetail(DrivingBehaviorEvent event) {
    return new NotificationDetailsDto(new PilotDrivingNotificationDto(
        event.getDrivingBehavior().name(),getNotificationMessage(event.getDrivingBehavior())));
  }

  private String getNotificationMessage(DrivingBehavior drivingBehavior){
    return "";
  }

  private PilotAppNotificationType getNotificationType(
      DrivingBehaviorEvent event) throws PrimeException {
    switch (event.getDrivingBehavior()) {
      case OVER_SPEEDING:
        return PilotAppNotificationType.OVER_SPEEDING;
      case VEHICLE_IDLING:
        return PilotAppNotificationType.VEHICLE_IDLING;
      default:
        throw new PrimeException(
            "unknown driving behavior " + event.getDrivingBehavior());
    }
  }

  /**
   * Uses the timestamp chosen by getEventTimestamp to find the activities linked to the vehicle.
   * If none match, an empty list is saved and nothing gets scheduled.
   */
  private List<DrivingBehaviorEvent> saveEvent(DrivingBehaviourDto drivingBehaviorEvent) {
    List<PilotActivity> pilotActivities = activityService
        .getAssociatedPilotActivitiesAtTime(drivingBehaviorEvent.getVehicleNumber(),
            getEventTimestamp(drivingBehaviorEvent));
    // Keeps only activities whose drivingPilot flag is TRUE; a null flag is dropped like false.
    pilotActivities = pilotActivities.stream().filter(x -> Boolean.TRUE.equals(x.getDrivingPilot()))
        .collect(Collectors.toList());
    List<DrivingBehaviorEvent> drivingBehaviorEvents = new ArrayList<>();

    // The status depends only on the DTO, so every row made from one message has the same status.
    for (PilotActivity pa : pilotActivities) {
      DrivingEventStatus drivingEventStatus = getDrivingBehaviourEventStatus(drivingBehaviorEvent.getStartTimestamp(), drivingBehaviorEvent.getEndTimestamp());
      drivingBehaviorEvents.add(getDrivingBehaviorEvent(drivingBehaviorEvent, pa, drivingEventStatus));
    }

    // Returns the saved rows so that handleEvent sees the persisted entities, with their stored
    // timestamps.
    return drivingBehaviorEventRepo.saveAll(drivingBehaviorEvents);
  }

  /**
   * A start timestamp wins over an end timestamp. A message with neither gives a null status, as
   * for point events that carry only an event timestamp.
   */
  private DrivingEventStatus getDrivingBehaviourEventStatus(DateTime startTimestamp, DateTime endTimestamp){
    if(null != startTimestamp){
      return DrivingEventStatus.START;
    } else if(null != endTimestamp){
      return DrivingEventStatus.END;
    }
    return null;
  }

  /**
   * HARSH_BRAKING and VOLATILITY use the DTO's event timestamp. Other behaviours use the start
   * timestamp, or the end timestamp when the start is null, so an END-only over-speeding message
   * is matched to the activities running at its end time.
   */
  private DateTime getEventTimestamp(DrivingBehaviourDto drivingBehaviorEvent) {
    if (Arrays.asList(DrivingBehavior.HARSH_BRAKING, DrivingBehavior.VOLATILITY)
        .contains(drivingBehaviorEvent.getDrivingBehavior())) {
      return drivingBehaviorEvent.getEventTimestamp();
    }
    return drivingBehaviorEvent.getStartTimestamp() == null ? drivingBehaviorEvent.getEndTimestamp()
        : drivingBehaviorEvent.getStartTimestamp();
  }

  /**
   * The stored timestamp follows the status: START takes the start time, END takes the end time,
   * and a null status takes the event timestamp. The idling and over-speeding range queries
   * compare against this value.
   */
  private DrivingBehaviorEvent getDrivingBehaviorEvent(DrivingBehaviourDto drivingBehaviorEvent, PilotActivity pa, DrivingEventStatus eventStatus) {
    return new DrivingBehaviorEvent(null,
      drivingBehaviorEvent.getVehicleNumber(),
      drivingBehaviorEvent.getDrivingBehavior(),
      eventStatus,
      CollectionUtils.isEmpty(drivingBehaviorEvent.getMetadata()) ? null : HelperFunctions.parseMapToString(drivingBehaviorEvent.getMetadata()),
      pa.getPilotId(),
      pa.getId(),
      eventStatus == null ? drivingBehaviorEvent.getEventTimestamp() : (DrivingEventStatus.START.equals(eventStatus)? drivingBehaviorEvent.getStartTimestamp() : drivingBehaviorEvent.getEndTimestamp()),
      drivingBehaviorEvent.getEventRecievedTimestamp());
  }
}
