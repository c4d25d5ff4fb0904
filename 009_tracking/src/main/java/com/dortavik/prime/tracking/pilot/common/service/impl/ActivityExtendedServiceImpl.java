/*
 * Builds and stores a summary record (PilotActivityExtended) for each completed TRIP activity. The
 * record combines fuel and mileage readings from the source mileage service, vehicle details from
 * the plan's node tracking, GPS and historical distance, an estimated TAT from the ETA service or
 * a hop polyline, a mileage rating and unscheduled stoppage counts. The update overloads and
 * handle all funnel into updateExtendedActivity. The date-range overload backfills many activities
 * on a thread pool, calling through the Spring proxy. Other entry points soft-delete a record or
 * schedule a delayed update event through the command executor.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAppConstants;
import com.dortavik.prime.tracking.pilot.common.dto.DistanceCoveredDto;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleMileageDto;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleTypeDependentPropertiesV1Dto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotUnsDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.eta.ApolloNodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.EtaRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.InterNodeTransitDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleInfoDTO;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityExtended;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityMileageLog;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityExtendedRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityMileageLogRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityExtendedService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.EtaApiService;
import com.dortavik.prime.tracking.pilot.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.service.NodeAdjacencyMileageDataService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.SourceMileageApiService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTypeService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ActivityExtendUpdateEvent;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.MathUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * Spring service whose dependencies are all final fields, filled by the Lombok-generated autowired
 * constructor.
 */
@Slf4j
@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ActivityExtendedServiceImpl implements ActivityExtendedService {

    private final SourceMileageApiService sourceMileageApiService;

    private final ActivityService activityService;

    private final ActivityPlanService activityPlanService;

    private final VehicleTrackingTriggerService vehicleTrackingTriggerService;

    private final EtaApiService etaApiService;

    private final HopPolylineService hopPolylineService;

    private final VehicleService vehicleService;

    private final VehicleTypeService vehicleTypeService;

    private final PilotActivityMileageLogRepository mileageLogRepository;

    private final NodeAdjacencyMileageDataService nodeAdjacencyMileageDataService;

    private final PilotActivityExtendedRepository activityExtendedRepository;

    private final ApplicationContext applicationContext;

    private final CommandExecutor commandExecutor;

    private final PrimePropertyService primePropertyService;

    /**
     * Threshold on the rating from the node adjacency mileage data service: a rating of 2.5 or
     * more marks mileage performance as good, and anything lower marks it as bad.
     */
    private static final Double AVERAGE_MILEAGE_RATING = 2.5;

    // Looked up from the context so that calls go through the transactional proxy
    private ActivityExtendedService getSpringProxy() {
        return applicationContext.getBean(this.getClass());
    }

    /**
     * Silently returns for a null activity or any status other than COMPLETED, and ignores
     * activity types other than TRIP. isBackfill is passed through to decide whether a missing
     * mileage may fall back to the pilot's past average.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void update(PilotActivity pilotActivity, Boolean isBackfill) {

        if (Objects.isNull(pilotActivity) || !pilotActivity.getActivityStatus().equals(ActivityStatus.COMPLETED)) {

            log.info("Getting pilot activity as null or activity is not yet completed {}", pilotActivity);
            return;
        }
        if (isActivityTypeTrip(pilotActivity)) {
            log.info("update extended activity data for activityId {}", pilotActivity.getId());
            updateExtendedActivity(pilotActivity, isBackfill);
        }

    }

    /**
     * Loads the activity by id and recomputes in non-backfill mode; an id that finds no activity
     * is ignored.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void handle(Long activityId) {
        PilotActivity activity = activityService.getById(activityId);

        if (activity != null) {
            update(activity, FALSE);
        }
    }

    /**
     * Same as handle, but also guards against a null id before the lookup.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void update(Long activityId) {

        if (activityId == null) {
            log.info("Getting activityId as null");
            return;
        }

        PilotActivity activity = activityService.getById(activityId);

        if (activity != null) {
            update(activity, FALSE);
        }
    }

    /**
     * Runs outside any transaction. Each activity is submitted to its own task, so one failing
     * activity is only logged and does not stop the others.
     */
    @Override
    public void update(DateTime startDate, DateTime endDate) {
        validateDate(startDate, endDate);
        // A fresh pool of 30 threads is created per call and is never reused.
        ExecutorService executorService = Executors.newFixedThreadPool(30);
        log.info("BackFilling of pilot activity extended data between startDate {}, endDate {}",
                startDate, endDate);
        List<PilotActivity> activities = activityService.activitiesCompletedBetweenThatDate(startDate, endDate);
        AtomicInteger counter = new AtomicInteger(0);
        log.info("Activities completed between this time is {}", activities.size());
        if (!CollectionUtils.isEmpty(activities)) {
            for (PilotActivity activity : activities) {
                executorService.submit(() -> {
                    // The counter is shared by all worker threads, so it is atomic; the log shows
                    // how many tasks have started out of the total, e.g. 3/120.
                    log.info("updating for extended activity count {}/{}", counter.addAndGet(1), activities.size());
                    try {
                        // Going through the proxy gives each activity the @Transactional boundary
                        // of update; isBackfill TRUE disables the average-mileage fallback.
                        getSpringProxy().update(activity, TRUE);
                    } catch (Exception ex) {
                        log.error("Error occurred while updating extended activity for activityId {}", activity.getId());
                    }
                });
            }
        }
        // shutdown lets queued tasks finish but does not wait, so this method returns while
        // updates may still be running.
        executorService.shutdown();
    }


    /**
     * Throws when end precedes start, or when the span exceeds 864000000 ms (10 × 24 × 3600 ×
     * 1000). Equal dates and a span of exactly 10 days are accepted.
     */
    private void validateDate(DateTime startDate, DateTime endDate) {
        if (endDate.isBefore(startDate)) {
            throw new PrimeException("ActivityExtendUpdate : endDate should be greater than startDate");
        }
        // 10 days in millis
        if (endDate.getMillis() - startDate.getMillis() > 864000000L) {
            throw new PrimeException("ActivityExtendUpdate : data update duration cannot exceed 10 days");
        }
    }

    /**
     * Soft delete: the active record is flagged inactive rather than removed; nothing happens if
     * no active record exists.
     */
    @Override
    public void deleteExtendedActivity(PilotActivity activity) {

        PilotActivityExtended existingExtendedActivity = activityExtendedRepository
                .findByPilotActivityIdAndIsActiveTrue(activity.getId());

        if (existingExtendedActivity != null) {
            existingExtendedActivity.setIsActive(false);
            activityExtendedRepository.save(existingExtendedActivity);
        }
    }

    @Override
    public void createActivityExtendUpdateEvent(Long activityId) {

        if (activityId == null) {
            log.info("ActivityId is null on activity completion event");
            return;
        }

        // The buffer is read as milliseconds, so a value of 60000 schedules the event one minute
        // after now.
        Integer schedulerBuffer = primePropertyService.getValueOrDefault(PrimePropertyName.ACTIVITY_EXTEND_UPDATE_BUFFER,
                Constants.ACTIVITY_EXTEND_UPDATE_BUFFER, Integer.class);

        ActivityExtendUpdateEvent event = new ActivityExtendUpdateEvent(activityId);
        event.setScheduledTimestamp(DateTime.now().plusMillis(schedulerBuffer));

        try {
            commandExecutor.command(event, true);
        } catch (SchedulerException e) {
            log.error("Auto end activity id : {}", activityId, e);
        }

    }

    /**
     * The activity argument is optional and is loaded by id when null. Only an explicit TRUE flag
     * recomputes the record; FALSE or null soft-deletes it.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateExtendedActivityOnActivityDeleteOrUpdate(Long activityId, PilotActivity activity,
                                                               Boolean isActivityUpdatedAndActive) {

        if (activity == null) {
            activity = activityService.getById(activityId);
        }

        if (activity == null) {
            log.info("not able to update Extended Activity On Activity Delete Or Update as activity is null for "
                    + "activityId{}", activityId);
            return;
        }

        // Exceptions from either branch are logged and not rethrown to the caller.
        try {

            if (TRUE.equals(isActivityUpdatedAndActive)) {
                log.info("update extended activity for activityId {}", activity.getId());
                update(activity, FALSE);
            } else {
                log.info("delete extended activity for activityId {}", activity.getId());
                deleteExtendedActivity(activity);
            }
        } catch (Exception ex) {
            log.error("Exception occurred while updating/deleting pilot extended activity ", ex);
        }

    }

    /**
     * Returns only active records for the given activity ids.
     */
    @Override
    public List<PilotActivityExtended> getExtendedActivityByActivityIdIn(List<Long> activityIds) {
        return activityExtendedRepository.findByPilotActivityIdInAndIsActiveTrue(activityIds);
    }

    /**
     * Distance-weighted average of past actual mileage for this pilot and vehicle type:
     * sum(distance × mileage) / sum(distance). For example, 100 at 4.0 and 300 at 6.0 give (400 +
     * 1800) / 400 = 5.5. Returns null when there are no rows or the total distance is not
     * positive.
     */
    private Double getPilotAverageMileage(Long pilotId, String vehicleType) {
        List<PilotActivityExtended> activityExtendedList = activityExtendedRepository.
                getAverageMileageByPilotIdAndVehicleType(pilotId, vehicleType);
        Double mileage = null;
        if (!CollectionUtils.isEmpty(activityExtendedList)) {
            Double distanceSum = 0d;
            double mileageDistanceSum = 0d;
            for (PilotActivityExtended activityExtended : activityExtendedList) {
                distanceSum += activityExtended.getActualDistance();
                mileageDistanceSum += activityExtended.getActualDistance() * activityExtended.getActualMileage();
            }
            if (distanceSum > 0d) {
                mileage = mileageDistanceSum / distanceSum;
            }
        }
        return mileage;
    }

    /**
     * Reuses the active record when one exists, so a rerun overwrites its fields in place instead
     * of adding a second active record.
     */
    private void updateExtendedActivity(PilotActivity activity, Boolean isBackfill) {
        PilotActivityExtended activityExtended = new PilotActivityExtended();
        PilotActivityExtended existingExtendedActivity = activityExtendedRepository
                .findByPilotActivityIdAndIsActiveTrue(activity.getId());
        if (existingExtendedActivity != null) {
            log.info("Extended activity exist for activity {}", activity.getId());
            activityExtended = existingExtendedActivity;
        }

        activityExtended.setPilotActivityId(activity.getId());
        activityExtended.setPilotId(activity.getPilotId());
        // Stays 0 when no fuel data arrives; 0 is later treated like null and triggers the
        // average-mileage fallback.
        Double mileage = 0d;
        Map<Long, List<PilotActivityPlan>> activityIdToActivityPlanMap =
                activityPlanService.getActivityIdToPlanMapByActivities(Collections.singletonList(activity));
        VehicleMileageDto mileageDto = sourceMileageApiService
                .getSourceVehicleMileage(activity.getVehicleNumber(), activity.getActualStartTimestamp(),
                        activity.getActualCompletionTime());

        DistanceCoveredDto distanceCoveredDto = activityService.getDistanceCoveredOnActivity(activity);

        if (!CollectionUtils.isEmpty(activityIdToActivityPlanMap)) {
            // Takes any plan carrying a vehicle node tracking id; that id is needed to fetch the
            // vehicle info.
            Optional<PilotActivityPlan> pilotActivityPlan = activityIdToActivityPlanMap.get(activity.getId()).stream()
                    .filter(x -> x.getVehicleNodeTrackingId() != null).findAny();
            if (pilotActivityPlan.isPresent()) {
                log.info("Vehicle node tracking is {}, for activityId {}",
                        pilotActivityPlan.get().getVehicleNodeTrackingId(), activity.getId());

                VehicleInfoDTO vehicleInfo = vehicleTrackingTriggerService
                        .getVehicleInfo(activity.getVehicleNumber(), pilotActivityPlan.get().getVehicleNodeTrackingId());
                // Vehicle type and client code are set here before the TAT and rating steps below,
                // which read them. A missing commodity nature defaults to TIME_SENSITIVE.
                if (vehicleInfo != null) {
                    activityExtended.setClientCode(vehicleInfo.getClientCode());
                    activityExtended.setVehicleType(vehicleInfo.getVehicleType());
                    if (vehicleInfo.getCommodityNature() != null) {
                        activityExtended.setCommodityNature(vehicleInfo.getCommodityNature());
                    } else {
                        activityExtended.setCommodityNature(CommodityNature.TIME_SENSITIVE);
                    }
                }
            }
        }

        // Without a distance result, the GPS and historical distances keep whatever the reused
        // record already held.
        if (distanceCoveredDto != null) {
            activityExtended.setGpsDistance(distanceCoveredDto.getGpsDistance());
            activityExtended.setHistoricalDistance(distanceCoveredDto.getHistoricalDistance());
        }

        // The activity's completion time is passed as the departure time for the ETA request.
        Long estimatedTat = getEstimatedTat(activity.getId(), activity.getStartNode(), activity.getEndNode(), activity
                .getVehicleNumber(), activityExtended.getVehicleType(), activityExtended.getClientCode(),
                activity.getActualCompletionTime());
        log.info("estimatedTat {} for activityId is {}", estimatedTat, activity.getId());
        activityExtended.setEstimatedTat(estimatedTat);

        if (mileageDto != null && mileageDto.getStartFuel() != null && mileageDto.getEndFuel() != null) {
            // A fuel reading that rose, or any fuel filled, counts as a fuelling stop.
            // FUEL_TIME_BUFFER is then added to the estimated TAT computed just above, when one exists.
            if (mileageDto.getStartFuel() < mileageDto.getEndFuel() || mileageDto.getFuelFilled() > 0) {
                Boolean hasFilling = TRUE;
                activityExtended.setEstimatedTat(activityExtended.getEstimatedTat() == null ? null :
                        activityExtended.getEstimatedTat() + PilotAppConstants.FUEL_TIME_BUFFER.intValue());
                activityExtended.setIsFuelling(hasFilling);
            }
            // Mileage is taken only when fuel consumed is present, rounded to two decimals, and
            // stored as actual mileage even if out of range. For example, with an allowed range of
            // 3–8, a value of 12.4 is stored but the local mileage becomes null, so the estimate
            // falls back.
            if (mileageDto.getFuelConsumed() != null) {
                mileage = mileageDto.getMileage();
                mileage = MathUtil.getTwoDecimalRoundOffValue(mileage);
                activityExtended.setActualMileage(mileage);
                activityExtended.setActualDistance(mileageDto.getActualDistanceCovered());
                if (FALSE.equals(checkMileageValueAccuracy(mileage, activity.getVehicleNumber()))) {
                    mileage = null;
                }
            }
            // The mileage log is written whenever both fuel readings exist, whether or not fuel
            // consumed is present.
            mileageLogRepository.save(new PilotActivityMileageLog(activity.getId(), mileageDto));
        }

        // This block runs when the actual distance is unknown or positive; a zero or negative
        // distance leaves the estimated mileage and backFilled flag untouched.
        if (activityExtended.getActualDistance() == null || activityExtended.getActualDistance() > 0.0d) {
            if (TRUE.equals((mileage == null || mileage == 0d) && !isBackfill)
                    && activityExtended.getVehicleType() != null) {
                log.info("mileage is nul so getting the mileage from previous trips");
                mileage = getPilotAverageMileage(activity.getPilotId(), activityExtended.getVehicleType());
            }
            // backFilled ends up TRUE exactly when no mileage value could be found, either
            // directly or from the average.
            Boolean fromBackfill = mileage != null ? FALSE : TRUE;
            activityExtended.setEstimatedMileage(mileage);
            activityExtended.setBackFilled(fromBackfill);
        }

        // The rating is computed only when a vehicle type is known; the mileage passed in may be
        // null.
        if (activityExtended.getVehicleType() != null) {
            Double mileageRating = getMileageRating(activityExtended, activity, mileage);
            activityExtended.setMileageRating(mileageRating);

            if (mileageRating >= AVERAGE_MILEAGE_RATING) {
                log.info("mileage performance is true for activityId {}", activity.getId());
                activityExtended.setMileagePerformanceGood(true);
            } else {
                log.info("mileage performance is false for activityId {}", activity.getId());
                activityExtended.setMileagePerformanceGood(false);
            }

        }

        // Actual TAT is in milliseconds, from actual start to actual completion.
        long actualTat = activity.getActualCompletionTime().getMillis() - activity.getActualStartTimestamp()
                .getMillis();
        // A missing estimate counts as 0, so time performance is then false. The comparison uses
        // the ETA value before the fuel buffer that was added to the stored estimate.
        estimatedTat = estimatedTat != null ? estimatedTat : 0;
        if (actualTat < estimatedTat) {
            log.info("Tat performance set true for activityId {}", activity.getId());
            activityExtended.setTimePerformanceGood(true);
        } else {
            log.info("Tat performance set false for activityId {}", activity.getId());
            activityExtended.setTimePerformanceGood(false);
        }

        // Stoppage time arrives as a number and is stored as a long; a null time stays null.
        PilotUnsDetailsDto pilotUnsDetailsDto = getUnsOnActivity(activity);
        if (null != pilotUnsDetailsDto) {
            activityExtended.setUnscheduledStoppageCount(pilotUnsDetailsDto.getUnsCount());
            activityExtended.setUnscheduledStoppageTime(null != pilotUnsDetailsDto.getUnsTime() ? pilotUnsDetailsDto.getUnsTime().longValue() : null);
        }

        // A single save persists either the new record or the updated existing one.
        activityExtendedRepository.save(activityExtended);
    }

    /**
     * Asks the tracking service for unscheduled stoppages of the vehicle within the activity's
     * actual start–completion window, passed as epoch millis.
     */
    private PilotUnsDetailsDto getUnsOnActivity(PilotActivity activity) {
        PilotUnsDetailsDto pilotUnsDetailsDto = vehicleTrackingTriggerService
                .getUNSByPilot(activity.getVehicleNumber(), activity.getActualStartTimestamp().getMillis(),
                        activity.getActualCompletionTime().getMillis());
        log.info("pilot Uns details Response is {}, for activityId {}", pilotUnsDetailsDto, activity.getId());
        return pilotUnsDetailsDto;
    }

    /**
     * Delegates the rating to the node adjacency data, keyed by vehicle type, commodity nature and
     * the start and end node type and id.
     */
    private Double getMileageRating(PilotActivityExtended activityExtended, PilotActivity activity, Double mileage) {
        log.info("getMileageRating for activityId {}", activity.getId());
        return nodeAdjacencyMileageDataService
                .getMileageRating(activityExtended.getVehicleType(), activityExtended.getCommodityNature(),
                        activity.getStartNodeType(), activity.getStartNodeId(),
                        activity.getEndNodeType(), activity.getEndNodeId(), mileage);
    }


    /**
     * Returns TRUE only when an active vehicle exists, its type is configured, and the mileage
     * lies within the type's inclusive minimum and maximum. Returns FALSE in every other case.
     */
    private Boolean checkMileageValueAccuracy(double mileage, String vehicleNumber) {
        Vehicle vehicle = vehicleService.getByVehicleNumberAndIsActiveIsTrue(vehicleNumber);
        Boolean mileageAccuracy = FALSE;
        log.info("Checking mileage accuracy for vehicle number {}", vehicleNumber);
        Map<String, VehicleTypeDependentPropertiesV1Dto> vehicleTypeToDependentPropsMap = vehicleTypeService
                .getVehicleTypeToDependentPropsMap();
        if (null != vehicle && vehicleTypeToDependentPropsMap.containsKey(vehicle.getVehicleType())) {
            if (vehicleTypeToDependentPropsMap.get(vehicle.getVehicleType()).getMinMileage() <= mileage &&
                    vehicleTypeToDependentPropsMap.get(vehicle.getVehicleType()).getMaxMileage() >= mileage) {
                mileageAccuracy = TRUE;
            }
        }
        return mileageAccuracy;
    }

    /**
     * Asks the ETA service for the transit time from the start node to the end node as its single
     * waypoint, starting at the given departure time, which defaults to now. Returns the travel
     * time if the response holds the pair's key; otherwise it returns the hop polyline delta for
     * the vehicle type, or null if neither is available.
     */
    private Long getEstimatedTat(Long activityId, NodeDto startNode, NodeDto endNode, String vehicleNumber,
                                 String vehicleType, String clientCode, DateTime departureTime) {
        if (departureTime == null) {
            departureTime = DateTime.now();
        }
        EtaRequestDto etaRequestDto = EtaRequestDto.builder()
                .lastNode(ApolloNodeDto.builder().nodeType(startNode.getNodeType())
                        .nodeId(startNode.getNodeId()).build())
                .lastNodeDepartureTimestamp(departureTime)
                .wayPointsNodeIdTypeList(Collections.singletonList(ApolloNodeDto.builder()
                        .nodeType(endNode.getNodeType())
                        .nodeId(endNode.getNodeId()).build()))
                .lastNodeReferenceTimestamp(departureTime)
                .build();

        log.info("Pilot Activity id {}, Eta request dto {}", activityId, etaRequestDto);
        Map<String, InterNodeTransitDto> tatResponse = etaApiService
                .getTatResponse(vehicleNumber, vehicleType, clientCode, null, null, null,
                        etaRequestDto);

        log.info("Pilot Activity id {}, Eta response dto  {}", activityId, tatResponse);
        // The response map is keyed as "startType:startId:endType:endId"; for example, a start
        // node of type A and id 12 with an end node of type B and id 40 gives "A:12:B:40".
        String key = String.format("%s:%d:%s:%d", startNode.getNodeType(), startNode.getNodeId(),
                endNode.getNodeType(), endNode.getNodeId());
        log.info("key is {} for activityId {}", key, activityId);
        if (tatResponse.get(key) != null) {
            InterNodeTransitDto tatDto = tatResponse.get(key);
            log.info("Eta service response travelTime {} for activityId {}", tatDto.getTravelTime(), activityId);
            return tatDto.getTravelTime();
        }
        HopPolylineDto hopPolyline = hopPolylineService.getHopPolyline(startNode, endNode, false);
        if (null != hopPolyline) {
            log.info("Hop polyline response {} for activityId {}", hopPolyline.getDeltaMillis(vehicleType), activityId);
            return hopPolyline.getDeltaMillis(vehicleType);
        }
        return null;
    }

    /**
     * Only TRIP activities get an extended record; update checks this after the status check.
     */
    private boolean isActivityTypeTrip(PilotActivity pilotActivity) {
        if (pilotActivity.getActivityType().equals(ActivityType.TRIP)) {
            return TRUE;
        }
        return FALSE;
    }
}
