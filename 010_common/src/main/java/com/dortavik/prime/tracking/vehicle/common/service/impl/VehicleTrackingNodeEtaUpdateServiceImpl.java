/*
 * Refreshes the ETA of tracked stops for every running line-haul trip. For each trip it loads the
 * trip's stop list from the node tracking service and fetches the route's warehouse-to-pit-stop
 * map. It then walks the stops in list order. Each stop whose sequence is above a threshold either
 * copies the previous stop's ETA, when both resolve to the same pit stop, or gets a newly computed
 * one. Updated stops are then saved in one batch per trip.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.service.ClientRouteNodeService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleNodeTrackingService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleTrackingNodeEtaUpdateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class VehicleTrackingNodeEtaUpdateServiceImpl implements VehicleTrackingNodeEtaUpdateService {

    private static final Logger log =
            LoggerFactory.getLogger(VehicleTrackingNodeEtaUpdateServiceImpl.class);

    @Autowired
    private LineHaulTripService lineHaulTripService;
    @Autowired
    private VehicleNodeTrackingService vehicleNodeTrackingService;
    @Autowired
    private ClientRouteNodeService clientRouteNodeService;

    @Override
    public void updateEtaForNodes() {
        // Trips are handled one by one with nothing caught here, so an exception on one trip stops
        // the trips after it.
        List<LineHaulTrip> runningLineHaulTrips = lineHaulTripService.getRunningLineHaulTrips();

        for (LineHaulTrip lineHaulTrip : runningLineHaulTrips) {
            updateEtaForTrip(lineHaulTrip);
        }
    }

    private void updateEtaForTrip(LineHaulTrip lineHaulTrip) {
        //get hubs by trip id
        Long lineHaulTripId = lineHaulTrip.getId();
        // The loop further down treats this list's order as the order of travel, since each stop
        // is compared only with the one before it in the list.
        List<VehicleNodeTracking> vehicleNodeTrackingList = vehicleNodeTrackingService
                .getStopSequenceOrderedByJourneyTypeAndJourneyId(JourneyType.TRIP, lineHaulTripId);

        getMappingAndUpdateEtaForNodes(lineHaulTrip, vehicleNodeTrackingList);
    }

    private void getMappingAndUpdateEtaForNodes(LineHaulTrip lineHaulTrip,
                                                List<VehicleNodeTracking> vehicleNodeTrackingList) {
        // A null or empty stop list skips the route mapping lookup and the save entirely.
        if (!CollectionUtils.isEmpty(vehicleNodeTrackingList)) {

            //Get Hub to pit stop mapping for a route.
            Map<Long, Long> clientWareHouseToPitStopMap =
                    clientRouteNodeService.getClientWareHouseToPitStopMap(
                            lineHaulTrip.getClientRouteId());

            //update eta for each hubs.
            //if two hubs reside into same pit stop keep same eta as one of the hub eta.

            // find responsible pit stop using mapping of clientWareHouse and pit stop
            // if two hubs are same it should have same eta
            log.info("Updating eta for trip {} ", lineHaulTrip.getId());
            updateEtaForTripNodes(vehicleNodeTrackingList, clientWareHouseToPitStopMap);
        }
    }

    private void updateEtaForTripNodes(List<VehicleNodeTracking> vehicleNodeTrackingList,
                                       Map<Long, Long> clientWareHouseToPitStopMap) {
        // Stops with a sequence at or below this value are left unchanged. The helper returns 0,
        // so every stop with a positive sequence is updated.
        Integer previousHubSequence = getPreviousHubSequence(vehicleNodeTrackingList);
        VehicleNodeTracking previousVehicleNodeTracking = null;
        Long previousPitStop = null;
        List<VehicleNodeTracking> etaUpdatedVehicleNodeTrackingList = new ArrayList<>();
        for (VehicleNodeTracking vehicleNodeTracking : vehicleNodeTrackingList) {
            // The pit stop is resolved for every stop, skipped ones included, so the next stop
            // compares against its real neighbour.
            Long currentPitStop = vehicleNodeTrackingService.getResponsiblePitStopId(vehicleNodeTracking,
                    clientWareHouseToPitStopMap);
            if (vehicleNodeTracking.getStopSequence() > previousHubSequence) {
                DateTime etaTime = previousVehicleNodeTracking == null ? null : previousVehicleNodeTracking.getEta();
                // Example: stops A, B and C, with A and B mapping to pit stop 7 and C to pit stop
                // 9. A is first, so it gets a computed ETA. B shares A's pit stop, so it copies
                // A's ETA. C's pit stop differs, so it gets its own computed ETA.
                if (previousVehicleNodeTracking == null || !previousPitStop.equals(currentPitStop)) {
                    etaTime = getEtaByPreviousAndNextTracking(previousVehicleNodeTracking,
                            vehicleNodeTracking);
                }

                vehicleNodeTracking.setEta(etaTime);
                etaUpdatedVehicleNodeTrackingList.add(vehicleNodeTracking);
            }

            // These are updated even for stops below the threshold, so an updated stop can inherit
            // the ETA of a skipped stop.
            previousVehicleNodeTracking = vehicleNodeTracking;
            previousPitStop = currentPitStop;
        }

        //save all the data in db.
        vehicleNodeTrackingService.save(etaUpdatedVehicleNodeTrackingList);
    }

    /**
     * Both arguments are ignored and the current time is returned. Two computed ETAs in one pass
     * therefore differ only by when each call ran.
     */
    private DateTime getEtaByPreviousAndNextTracking(
            VehicleNodeTracking previousVehicleNodeTracking,
            VehicleNodeTracking currentVehicleNodeTracking) {

        // currently always the current time
        return DateTime.now();
    }


    /**
     * The list is ignored and the threshold is always 0.
     */
    private Integer getPreviousHubSequence(
            List<VehicleNodeTracking> vehicleNodeTrackingList) {
        return 0;
    }
}
