/*
 * Turns changes in a vehicle's cached trackings into scheduled events, and handles those events
 * when they fire. processChange compares the old and new cache objects tracking by tracking, using
 * departure and arrival estimates, pilot counts and actual in/out times. From that it schedules
 * arriving, hold, in and beat-extension events through the command executor. When arriving, in or
 * allocation-window events come back, allocatePilots rereads the vehicle cache and asks the
 * activity service to create assignable activities for the tracking's node. It skips that when the
 * tracking is gone, already has a pilot, or sits on a node outside the V2 hub list. In events can
 * also, behind a property flag, schedule end events for pitstop activities.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.eda.framework.Event;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.UnallocatedTrackingLogService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.ExtendedTrackingDtoV2;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.VehicleCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehiclePoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehicleTrackingService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.BeatExtensionRecommendEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleArrivingEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleHoldEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleInAllocationWindowEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleInEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class VehicleTrackingServiceImpl implements VehicleTrackingService {

    private static final Logger log = LoggerFactory.getLogger(VehicleTrackingServiceImpl.class);

    /**
     * Most collaborators are injected lazily, so Spring supplies a proxy and resolves the real
     * bean on its first call; the property service further down is injected directly.
     */
    @Autowired
    @Lazy
    private VehiclePoolCacheService vehiclePoolCacheService;

    @Autowired
    @Lazy
    private ActivityService activityService;

    @Autowired
    @Lazy
    private ActivityPlanService activityPlanService;

    @Autowired
    @Lazy
    private CommandExecutor commandExecutor;

    @Autowired
    @Lazy
    private UnallocatedTrackingLogService unallocatedTrackingLogService;

    @Autowired
    private PrimePropertyService primePropertyService;

    /**
     * Every event goes through here. The scheduled timestamp is stamped on the event before it is
     * handed to the executor. A SchedulerException is only logged, so a failed schedule never
     * reaches the caller.
     */
    private void command(DateTime executionTimestamp, Event event) {
        event.setScheduledTimestamp(executionTimestamp);
        try {
            commandExecutor.command(event, true);
        } catch (SchedulerException ex) {
            log.warn("Failed to schedule {} event {}", event.getClass(), ex);
        }
    }

    private void createVehicleArrivingEvent(String vehicleNumber, Long vntId, DateTime executionTimestamp) {
        VehicleArrivingEvent event = new VehicleArrivingEvent();
        event.setVntId(vntId);
        event.setVehicleNumber(vehicleNumber);
        command(executionTimestamp, event);
    }

    @Override
    public void createVehicleInEvent(String vehicleNumber, Long vntId, DateTime executionTimestamp) {
        VehicleInEvent event = new VehicleInEvent();
        event.setVntId(vntId);
        event.setVehicleNumber(vehicleNumber);
        command(executionTimestamp, event);
    }

    private void createBeatExtensionRecommendEvent(String vehicleNumber, Long vntId, DateTime executionTimestamp) {
        BeatExtensionRecommendEvent event =
                BeatExtensionRecommendEvent.builder().vehicleNumber(vehicleNumber).vntId(vntId).build();
        // Unlike the other events, this one also carries the time as its execution timestamp, set
        // before scheduling.
        event.setExecutionTimestamp(executionTimestamp);
        command(executionTimestamp, event);
    }

    private void createVehicleHoldEvent(String vehicleNumber, Long vntId, DateTime executionTimestamp) {
        VehicleHoldEvent event = new VehicleHoldEvent(vntId, vehicleNumber);
        command(executionTimestamp, event);
    }

    @Override
    public void triggerTrackingChange(String vehicleNumber) {
        // Only refreshes the vehicle's pool cache entry; nothing is scheduled directly from here.
        vehiclePoolCacheService.update(vehicleNumber);
    }

    @Override
    public void handleInEvent(VehicleInEvent event) {
        // The flag defaults to false, so without the property the pitstop end events are skipped,
        // while allocation below still runs.
        Boolean processVehicleInEvents = primePropertyService.getValueOrDefault(PrimePropertyName.PROCESS_VEHICLE_IN_EVENTS, Boolean.FALSE, Boolean.class);
        if (processVehicleInEvents) {
            log.info("Processing vehicle in events to mark activity end");
            // Takes the activity plans at the highest sequence for this tracking, keeps the
            // pitstop nodes, and loads their pilot activities by id.
            List<PilotActivity> activities = activityService.getByIdList(activityPlanService
                    .getActivityPlansForTrackingIdAndSeqIsMaxSeq(Arrays.asList(event.getVntId())).stream()
                    .filter(x -> NodeType.PITSTOP.equals(x.getNodeType())).map(x -> x.getPilotActivityId())
                    .collect(Collectors.toList()));
            // Each end event is set the configured number of minutes after the in event's
            // scheduled time, with the scheduled time itself passed as the second timestamp.
            activities.forEach(x -> activityService.createActivityEndEvent(x,
                    event.getScheduledTimestamp().plusMinutes(AllocationEnums.AUTO_ACTIVITY_END_FIRST_ATTEMPT_DELTA_MINUTES.integerValue()),
                    event.getScheduledTimestamp()));
        }
        // Allocation is attempted on every in event, whether or not the flag is set.
        allocatePilots(event.getVehicleNumber(), event.getExecutionTimestamp(), event.getVntId());
    }

    @Override
    public void handleArrivalEvent(VehicleArrivingEvent event) {
        allocatePilots(event.getVehicleNumber(), event.getExecutionTimestamp(), event.getVntId());
    }

    /**
     * A tracking that has come into the allocation window is matched like an arriving vehicle.
     */
    @Override
    public void handleEvent(VehicleInAllocationWindowEvent event) {
        allocatePilots(event.getVehicleNumber(), event.getExecutionTimestamp(), event.getVntId());
    }

    @Override
    public void processChange(VehicleCacheObject oldCacheObject, VehicleCacheObject newCacheObject) {
        if (newCacheObject == null) {
            return;
        }
        // One timestamp is taken for the whole pass, so every tracking is judged against the same
        // now.
        DateTime executionTimestamp = DateTime.now();
        // Old trackings are indexed by id. With no old object or an empty list, the map is empty
        // and every tracking is handled as new. Collectors.toMap throws IllegalStateException if
        // two old trackings share an id.
        Map<Long, ExtendedTrackingDtoV2> oldTrackingMap = null != oldCacheObject
                && !CollectionUtils.isEmpty(oldCacheObject.getOrderedTrackingsV2())
                ? oldCacheObject.getOrderedTrackingsV2().stream()
                .collect(Collectors.toMap(TrackingDto::getId, Function.identity())) : new HashMap<>();
        for (ExtendedTrackingDtoV2 trackingDto : newCacheObject.getOrderedTrackingsV2()) {
            processChange(oldTrackingMap.get(trackingDto.getId()), trackingDto, executionTimestamp,
                    newCacheObject.getVehicleNumber());
        }
        // The log update runs once per change, after all trackings are processed.
        unallocatedTrackingLogService.updateLogs(newCacheObject.getVehicleNumber());
    }

    private void allocatePilots(String vehicleNumber, DateTime executionTimestamp, Long vntId) {
        // The cache is reread when the event fires, so an event scheduled earlier acts on the
        // current state.
        VehicleCacheObject vehicleCacheObject = vehiclePoolCacheService.get(vehicleNumber, false);
        if (vehicleCacheObject == null) {
            return;
        }
        ExtendedTrackingDtoV2 extendedTrackingDto = vehicleCacheObject.getTrackingDto(vntId);
        // The event is dropped when the tracking is no longer on the vehicle, already has a pilot,
        // or its node is not found by contains in the HUBS_FOR_V2 list.
        if (extendedTrackingDto == null || extendedTrackingDto.pilotAssigned() || !((List) AllocationEnums.HUBS_FOR_V2.value()).contains(extendedTrackingDto.getNodeDto())) {
            //event expired
            log.info("Event expired. vnt id {}", vntId);
            return;
        }
        activityService.createAssignableActivitiesFromMatching(extendedTrackingDto.getNodeDto(), executionTimestamp);
    }

    private void processChange(ExtendedTrackingDtoV2 oldTracking, ExtendedTrackingDtoV2 trackingDto,
                               DateTime executionTimestamp, String vehicleNumber) {
        DateTime prevDepartureTimestamp = null == oldTracking ? null : oldTracking.getEtd();
        DateTime departureTimestamp = trackingDto.getEtd();
        if (shouldArrivingEventBeCreated(oldTracking, trackingDto, prevDepartureTimestamp, departureTimestamp,
                executionTimestamp)) {
            // If the pilot count dropped and departure is within the arriving window, the event
            // fires a fixed delay from now; otherwise it is set one window before departure. With
            // a 30-minute window and no drop, a departure 50 minutes away schedules the event 20
            // minutes from now.
            DateTime scheduledTime = oldTracking != null
                    && oldTracking.getPilotAssigned() > trackingDto.getPilotAssigned()
                    && departureTimestamp.isBefore(
                    executionTimestamp.plus(AllocationEnums.VEHICLE_ARRIVING_WINDOW_IN_MILLIS.longValue())) ?
                    executionTimestamp.plus(AllocationEnums.VEHICLE_ARRIVING_EVENT_DELAY_IN_MILLIS.longValue()) :
                    departureTimestamp.minus(AllocationEnums.VEHICLE_ARRIVING_WINDOW_IN_MILLIS.longValue());
            createVehicleArrivingEvent(vehicleNumber, trackingDto.getId(), scheduledTime);
        }
        // A hold event is scheduled when a tracking that has a pilot sees its departure pushed
        // later by at least the hold buffer; both ETDs must be non-null here. With a 15-minute
        // buffer, an ETD moving from 10:00 to 10:20 triggers it, but 10:00 to 10:10 does not.
        if (oldTracking != null && trackingDto.pilotAssigned()
                && trackingDto.getEtd().getMillis() - oldTracking.getEtd().getMillis() >=
                AllocationEnums.VEHICLE_HOLD_BUFFER.longValue()) {
            createVehicleHoldEvent(vehicleNumber, trackingDto.getId(), executionTimestamp);
        }
        // Fires only on the move into the node: actual in is set, actual out is not, and the
        // previous snapshot had no actual in. This keeps repeated cache updates from repeating the
        // event.
        if (null != trackingDto.getActualInTimestamp() && null == trackingDto.getActualOutTimestamp() && (
                oldTracking == null || null == oldTracking.getActualInTimestamp())) {
            createVehicleInEvent(vehicleNumber, trackingDto.getId(), executionTimestamp);
        }
        DateTime previousArrivalTimestamp = null == oldTracking ? null : oldTracking.getEta();
        DateTime arrivalTimestamp = trackingDto.getEta();
        // Beat extension is recommended only for pitstop trackings the vehicle has not yet
        // reached, scheduled a fixed delay after now.
        if (shouldBeatExtensionRecommendEventBeCreated(oldTracking, previousArrivalTimestamp, arrivalTimestamp,
                executionTimestamp)
                && null == trackingDto.getActualInTimestamp()
                && NodeType.PITSTOP.equals(trackingDto.getNodeType())) {

            log.info("creating beat extension event for tracking Id {}", trackingDto);
            createBeatExtensionRecommendEvent(vehicleNumber, trackingDto.getId(),
                    executionTimestamp.plus(AllocationEnums.BEAT_ARRIVING_EVENT_DELAY_IN_MILLIS.longValue()));
        }
    }

    private boolean shouldArrivingEventBeCreated(ExtendedTrackingDtoV2 oldTracking,
                                                 ExtendedTrackingDtoV2 trackingDto,
                                                 DateTime prevDepartureTimestamp,
                                                 DateTime departureTimestamp,
                                                 DateTime executionTimestamp) {
        // Since && binds tighter than ||, this reads as: (A, or no old tracking, or old departure
        // outside the window while new is inside, or pilot count dropped) and departure before now
        // plus the bound. A means departure minus window is after now. The null check on
        // oldTracking comes before the terms that dereference it, so new trackings do not throw.
        // Example: with a 30-minute window, an ETD moving from 2 hours to 20 minutes away makes
        // the crossing term true, and the result holds if 20 minutes is under the bound.
        return (departureTimestamp.minus(AllocationEnums.VEHICLE_ARRIVING_WINDOW_IN_MILLIS.longValue()).isAfter(executionTimestamp)
                || null == oldTracking
                || prevDepartureTimestamp.minus(AllocationEnums.VEHICLE_ARRIVING_WINDOW_IN_MILLIS.longValue()).isAfter(executionTimestamp)
                && !departureTimestamp.minus(AllocationEnums.VEHICLE_ARRIVING_WINDOW_IN_MILLIS.longValue()).isAfter(executionTimestamp)
                || oldTracking.getPilotAssigned() > trackingDto.getPilotAssigned())
                && departureTimestamp.isBefore(executionTimestamp.plus(AllocationEnums.VEHICLE_ARRIVING_WINDOW_BOUND_IN_MILLIS.longValue()));
    }

    private boolean shouldBeatExtensionRecommendEventBeCreated(ExtendedTrackingDtoV2 oldTracking,
                                                               DateTime previousArrivalTimestamp,
                                                               DateTime arrivalTimestamp,
                                                               DateTime executionTimestamp) {
        // The last two terms require now to lie strictly between arrival minus buffer and arrival.
        // So the result is true only inside that span, and only when there is no old tracking or
        // the previous arrival was still outside it. With a 60-minute buffer, an ETA moving from
        // 90 to 45 minutes away returns true; a later move from 45 to 40 returns false, so the
        // recommendation is made once per crossing.
        return (arrivalTimestamp.minus(AllocationEnums.BEAT_EXTENSION_RECOMMEND_BUFFER.longValue()).isAfter(executionTimestamp)
                || oldTracking == null
                || previousArrivalTimestamp.minus(AllocationEnums.BEAT_EXTENSION_RECOMMEND_BUFFER.longValue()).isAfter(executionTimestamp)
                && !arrivalTimestamp.minus(AllocationEnums.BEAT_EXTENSION_RECOMMEND_BUFFER.longValue()).isAfter(executionTimestamp))
                && arrivalTimestamp.minus(AllocationEnums.BEAT_EXTENSION_RECOMMEND_BUFFER.longValue()).isBefore(executionTimestamp)
                && arrivalTimestamp.isAfter(executionTimestamp);
    }
}
