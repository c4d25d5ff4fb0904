/*
 * Pushes pilot allocation and pilot reset changes to the vehicle service's internal cash-tracking
 * endpoints over HTTP, and finishes a batch activity update. The two HTTP triggers build their URL
 * from VEHICLE_BASE_URL plus query parameters and POST a JSON body through the injected
 * RestTemplate. postActivityUpdation works in a fixed order: it saves activities, then plans, then
 * refreshes the pilot pool cache, then sends a notification for each activity. Last, it runs the
 * trip and extended-activity follow-ups for completed activities, the extended ones on a
 * short-lived thread pool.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.ActivityExtendedService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityUpdateTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class ActivityUpdateTriggerServiceImpl implements ActivityUpdateTriggerService {

    private static final Logger log = LoggerFactory.getLogger(ActivityUpdateTriggerServiceImpl.class);

    @Autowired
    ActivityPlanService activityPlanService;

    @Autowired
    HubService hubService;

    @Autowired
    ActivityService activityService;

    @Autowired
    PilotTripService pilotTripService;

    @Lazy
    @Autowired
    AsyncLazyService asyncLazyService;

    @Autowired
    @Qualifier("restTemplate_with_10s_timeout")
    RestTemplate restTemplate;

    @Autowired
    PilotPoolCacheService pilotPoolCacheService;

    @Autowired
    private ActivityExtendedService activityExtendedService;

    /**
     * Base URL of the vehicle service, read from the vehicle.internalurl property; both HTTP
     * triggers prepend it to their endpoint paths.
     */
    @Value("${vehicle.internalurl}")
    public String VEHICLE_BASE_URL;

    /**
     * Nothing is caught here, so a timeout or an error status raised by the RestTemplate reaches
     * the caller. Example: id 42 posts to the base URL plus
     * /internal/cash_tracking/change_pilot/_update?vehicleNodeTrackingId=42.
     */
    @Override
    public void triggerCashUpdateForAllocationChange(
            Long vehicleNodeTrackingId, List<BasicPilotInfoDTO> assignedPilots) {
        String url =
                VEHICLE_BASE_URL
                        + "/internal/cash_tracking/change_pilot/_update?vehicleNodeTrackingId="
                        + vehicleNodeTrackingId;
        // A null or empty pilot list is replaced by an empty JSONArray, so the body is never null.
        HttpEntity httpEntity = new HttpEntity(
                !CollectionUtils.isEmpty(assignedPilots) ? assignedPilots : new JSONArray());
        restTemplate.postForEntity(url, httpEntity, String.class);
    }

    @Override
    public void triggerUpdateOnPilotReset(
            Long pilotId, Long associatedUserId, List<Long> nodeTrackingIds) {

        // Unlike the allocation trigger, any exception from building or sending this request is
        // only logged, so the caller never sees a failed reset sync.
        try{

            String url =
                    VEHICLE_BASE_URL
                            + "/internal/cash_tracking/reset_pilot/_update?pilotId="
                            + pilotId
                            + "&associatedUserId="
                            + associatedUserId;


            // The node tracking ids are posted as given, and the entity is logged before sending
            // to aid tracing.
            HttpEntity httpEntity = new HttpEntity(nodeTrackingIds);
            log.info("entity for pilot reset {}", httpEntity.toString());

            ResponseEntity<String> response = restTemplate.postForEntity(url, httpEntity, String.class);
            log.info("Response {}", response);
        }catch(Exception e){
            log.error("Exception {}", e);
        }

    }

    /**
     * Each step relies on the ones before it: activities are saved first, so the plan update,
     * cache refresh and notifications all follow the persisted state.
     */
    @Override
    public void postActivityUpdation(List<PilotActivity> activitiesToUpdate,
                                     List<PilotActivityPlan> activityPlansToUpdate, Map<Long, PilotCacheObject> pilotStatesMap) {
        activityService.saveOptimistic(activitiesToUpdate);
        log.info("Updating plans");
        activityPlanService.updatePlans(activityPlansToUpdate);
        // Only the map's keys are passed on; its PilotCacheObject values are not read in this
        // method.
        pilotPoolCacheService.update(pilotStatesMap.keySet());
        log.info("save states and activities and notify");
        // Every activity in the batch gets a PILOT_ACTIVITY_UPDATE notification with update type
        // ROUTE and source PSE, whatever its status.
        activitiesToUpdate.forEach(x -> {
            PilotAppNotificationType.UpdateType updateType = PilotAppNotificationType.UpdateType.ROUTE;
            asyncLazyService.notify(x, PilotAppNotificationType.PILOT_ACTIVITY_UPDATE, updateType,
                    HistoryTriggerSource.PSE);
        });
        // Pilot trips are updated synchronously, one completed activity at a time, before any
        // extended-activity work is queued.
        activitiesToUpdate.stream()
                .filter(x -> x.getActivityStatus().equals(ActivityStatus.COMPLETED))
                .forEach(x -> pilotTripService.updatePilotTripOnActivityDeleteOrUpdate(x.getId(), x, true));
        // A new pool of 30 threads is created on each call, and the method returns without waiting
        // for the queued extended-activity updates.
        ExecutorService executorService = Executors.newFixedThreadPool(30);
        activitiesToUpdate.stream()
            .filter(x -> x.getActivityStatus().equals(ActivityStatus.COMPLETED))
            .forEach(activity -> {
                executorService.submit(() -> {
                activityExtendedService
                      .updateExtendedActivityOnActivityDeleteOrUpdate(activity.getId(), activity, true);
                });
           });
        // let submitted tasks finish, then release the pool's threads
        executorService.shutdown();
    }
}
