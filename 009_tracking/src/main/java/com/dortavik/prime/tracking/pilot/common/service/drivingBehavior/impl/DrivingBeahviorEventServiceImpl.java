/*
 * Takes incoming driving behaviour events, validates them and stores START and END rows for every
 * pilot activity tied to the vehicle at the event time. For over-speeding and idling, each stored
 * START row gets a delayed one-shot check. When the check runs, it looks for an active END row for
 * the same activity and behaviour inside the observation window, and sends a pilot app
 * notification only when none is found. Reads go through the repository's active-row queries, and
 * getByPilotActivityIdIn returns those rows ordered by time.
 */
package com.dortavik.prime.tracking.pilot.common.service.drivingBehavior.impl;

import com.dortavik.athena.utility.dto.DrivingBehaviourDto;
import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.dto.NotificationDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.events.PilotDrivingNotificationDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.DrivingEventStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DrivingBehaviorEvent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.DrivingBehaviorEventRepo;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppNotificationService;
import com.dortavik.prime.tracking.pilot.common.service.drivingBehavior.DrivingBehaviorEventService;
import com.dortavik.prime.tracking.pilot.common.service.drivingBehavior.DrivingEventValidatorService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class DrivingBeahviorEventServiceImpl implements DrivingBehaviorEventService {
    private static final Logger log = LoggerFactory.getLogger(DrivingBeahviorEventServiceImpl.class);

    /**
     * The observation window lengths, in seconds: 5 for over-speeding and 50 for idling. Each
     * serves both as the END lookup range and as the delay before the check runs.
     */
    private static int OVERSPEED_OBSERVE_SECONDS = 5;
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

    @Override
    public List<DrivingBehaviorEvent> getByPilotActivityIdIn(List<Long> activityIds) {
        List<DrivingBehaviorEvent> events =
                drivingBehaviorEventRepo.findByActivityIdInAndIsActiveIsTrue(activityIds);
        // Sorts the fetched list in place by eventTimestamp, oldest first, so callers get a
        // timeline across all the given activities.
        events.sort(Comparator.comparing(DrivingBehaviorEvent::getEventTimestamp));
        return events;
    }

    private void processEvent(DrivingBehaviourDto drivingBehaviorEvent) {
        // Validation runs before anything else, so saving and scheduling happen only when
        // validateEvent returns normally.
        drivingEventValidatorService.validateEvent(drivingBehaviorEvent);
        // saveEvent's saved rows, carrying activity ids and timestamps, are what the scheduled
        // checks later query against.
        performActions(drivingBehaviorEvent, saveEvent(drivingBehaviorEvent));
    }

    private void performActions(DrivingBehaviourDto drivingBehaviorEvent, List<DrivingBehaviorEvent> drivingBehaviorEvents) {
        // Any other behaviour is still stored by saveEvent but schedules no check.
        switch (drivingBehaviorEvent.getDrivingBehavior()) {
            case OVER_SPEEDING:
                handleEvent(drivingBehaviorEvents);
                break;
            case VEHICLE_IDLING:
                handleEvent(drivingBehaviorEvents);
                break;
            default:
                break;
        }
    }

    private void handleEvent(List<DrivingBehaviorEvent> drivingBehaviorEvents) {
        // Only START rows get a check; END rows from the same DTO are just stored. For example, a
        // DTO with both timestamps that matches two activities saves four rows and schedules two
        // checks.
        List<DrivingBehaviorEvent> startEvents =
                drivingBehaviorEvents.stream().filter(x -> DrivingEventStatus.START.equals(x.getEventStatus()))
                        .collect(Collectors.toList());
        startEvents.forEach(x -> scheduleToFireNotification(x));
    }

    private boolean isEventEligibleForAlert(DrivingBehaviorEvent event) {
        // A null event is treated as not alertable rather than failing inside the task.
        if (event == null) return false;
        if (DrivingBehavior.OVER_SPEEDING.equals(event.getDrivingBehavior())) {
            return isOverspeeding(event);
        } else if (DrivingBehavior.VEHICLE_IDLING.equals(event.getDrivingBehavior())) {
            return isVehicleIdling(event);
        }
        return false;
    }

    private boolean isVehicleIdling(DrivingBehaviorEvent event) {
        // Looks for idling END rows for the same activity whose timestamp falls between the START
        // time and 50 seconds later. For a START at t=0 and an END at t=30, the list is non-empty
        // and no alert is sent.
        List<DrivingBehaviorEvent> endEvents = drivingBehaviorEventRepo
                .findByActivityIdAndDrivingBehaviorAndEventStatusAndEventTimestampBetweenAndIsActiveIsTrue(
                        event.getActivityId(), DrivingBehavior.VEHICLE_IDLING, DrivingEventStatus.END,
                        event.getEventTimestamp(), event.getEventTimestamp().plusSeconds(VEHICLE_IDLING_OBSERVE_SECONDS));
        if (CollectionUtils.isEmpty(endEvents)) {
            return true;
        }
        return false;
    }

    private boolean isOverspeeding(DrivingBehaviorEvent event) {
        // Same lookup as for idling, with a 5-second window. An END at t=3 after a START at t=0
        // suppresses the alert, while an END at t=7 does not.
        List<DrivingBehaviorEvent> endEvents = drivingBehaviorEventRepo
                .findByActivityIdAndDrivingBehaviorAndEventStatusAndEventTimestampBetweenAndIsActiveIsTrue(
                        event.getActivityId(), DrivingBehavior.OVER_SPEEDING, DrivingEventStatus.END,
                        event.getEventTimestamp(), event.getEventTimestamp().plusSeconds(OVERSPEED_OBSERVE_SECONDS));
        if (CollectionUtils.isEmpty(endEvents)) {
            return true;
        }
        return false;
    }

    private void scheduleToFireNotification(DrivingBehaviorEvent event) {
        // Each START row gets its own single-thread scheduler.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // Eligibility is decided only when the task fires, so END rows saved during
                    // the delay can cancel the alert.
                    if (isEventEligibleForAlert(event)) {
                        pilotAppNotificationService.sendCustomNotifications(
                                event.getPilotId(),
                                createNotificationDetail(event),
                                getNotificationType(event)
                        );
                    }
                } catch (Exception e) {
                    // Any exception, including PrimeException from getNotificationType, is logged
                    // with its message only, so a failed check drops just that one alert.
                    log.warn(e.getMessage());
                }
            }
        };
        // The END lookup runs once, this many seconds after scheduling, matching the behaviour's
        // window length. Only END rows saved by then are counted.
        int delay = DrivingBehavior.VEHICLE_IDLING.equals(event.getDrivingBehavior())
                ? VEHICLE_IDLING_OBSERVE_SECONDS : OVERSPEED_OBSERVE_SECONDS;
        scheduler.schedule(task, delay, TimeUnit.SECONDS);
        // By default a ScheduledThreadPoolExecutor still runs delayed tasks already queued at
        // shutdown. The task therefore fires after its delay, and the thread then ends instead of
        // lingering.
        scheduler.shutdown();
    }

    private NotificationDetailsDto createNotificationDetail(DrivingBehaviorEvent event) {
        // The payload carries the behaviour's enum name together with the fixed message text for
        // that behaviour.
        return new NotificationDetailsDto(
                new PilotDrivingNotificationDto(event.getDrivingBehavior().name(),
                                getNotificationMessage(event.getDrivingBehavior()))
        );
    }

    /**
     * Each of the two alert behaviours maps to a fixed message, and every other value falls
     * through to the final return.
     */
    private String getNotificationMessage(DrivingBehavior drivingBehavior) {
        switch (drivingBehavior) {
            case OVER_SPEEDING:
                return "Y R U OVERSPEEDING BANTAI? SLOW DOWN!!!";
            case VEHICLE_IDLING:
                return "BRO!!! BE FRUGAL. TURN OFF YOUR ENGINE!";
        }
        return "dafault gin says Hi BANTAI!!";
    }

    /**
     * Only OVER_SPEEDING and VEHICLE_IDLING map to a notification type. Any other value throws
     * PrimeException, which the task's catch block logs.
     */
    private PilotAppNotificationType getNotificationType(DrivingBehaviorEvent event) throws PrimeException {
        switch (event.getDrivingBehavior()) {
            case OVER_SPEEDING:
                return PilotAppNotificationType.OVER_SPEEDING;
            case VEHICLE_IDLING:
                return PilotAppNotificationType.VEHICLE_IDLING;
        }
        throw new PrimeException("unknown driving behavior " + event.getDrivingBehavior());
    }

    private List<DrivingBehaviorEvent> saveEvent(DrivingBehaviourDto drivingBehaviorEvent) {
        // The activity lookup uses the start timestamp, or the end timestamp when the DTO has no
        // start, so end-only events still resolve to activities.
        List<PilotActivity> pilotActivities = activityService.getAssociatedPilotActivitiesAtTime(
                drivingBehaviorEvent.getVehicleNumber(),
                drivingBehaviorEvent.getStartTimestamp() == null ? drivingBehaviorEvent.getEndTimestamp() : drivingBehaviorEvent.getStartTimestamp());

        List<DrivingBehaviorEvent> drivingBehaviorEvents = new ArrayList<>();
        // One DTO can produce up to two rows per activity: START when a start timestamp is present
        // and END when an end timestamp is present. If no activities are found, the list stays
        // empty and nothing is scheduled.
        for (PilotActivity pa : pilotActivities) {
            if (drivingBehaviorEvent.getStartTimestamp() != null) {
                drivingBehaviorEvents.add(getDrivingBehaviorEvent(drivingBehaviorEvent, pa, DrivingEventStatus.START));
            }
            if (drivingBehaviorEvent.getEndTimestamp() != null) {
                drivingBehaviorEvents.add(getDrivingBehaviorEvent(drivingBehaviorEvent, pa, DrivingEventStatus.END));
            }
        }
        // Returns the saved entities, which performActions then filters for START rows.
        return drivingBehaviorEventRepo.saveAll(drivingBehaviorEvents);
    }

    private DrivingBehaviorEvent getDrivingBehaviorEvent(DrivingBehaviourDto drivingBehaviorEvent, PilotActivity pa,
            DrivingEventStatus eventStatus) {
        // Each row takes its time from the DTO's start timestamp for START rows and its end
        // timestamp for END rows, and keeps the DTO's own event timestamp as well. The id and one
        // other field are passed as null.
        return new DrivingBehaviorEvent(
                null,
                drivingBehaviorEvent.getVehicleNumber(),
                drivingBehaviorEvent.getDrivingBehavior(),
                eventStatus,
                null,
                pa.getPilotId(),
                pa.getId(),
                DrivingEventStatus.START.equals(eventStatus) ? drivingBehaviorEvent.getStartTimestamp() : drivingBehaviorEvent.getEndTimestamp(),
                drivingBehaviorEvent.getEventTimestamp()
        );
    }
}
