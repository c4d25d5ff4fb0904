package com.dortavik.prime.tracking.pilot.common.service.autoAllocation;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DoubleDriverPair;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.UnallocatedTrackingsLog;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.cache.annotation.Cacheable;

/**
 * Service layer interface for vehicle trackings used in automatic allocation of pilots to trips
 *
 */

public interface AllocationVehicleService {

    /**
     * This method retrieves from vehicle node tracking table, the trips which are waiting for pilots.
     * 
     * @param startTime
     * @param endTime
     * @return
     */
    List<CustomVehicleNodeTrackingDto> getInitialInputTrackings(DateTime startTime, DateTime endTime);

    /**
     * This method retrieves from vehicle node tracking table, the trips which are waiting for pilots and the hub from which trip
     * starts is nodeId.
     * 
     * @param startTime
     * @param endTime
     * @param nodeId
     * @return
     */
    List<CustomVehicleNodeTrackingDto> getTrackingsAtNodeWithETDBetween(DateTime startTime, DateTime endTime, Long nodeId);

    /**
     * This method returns all vehicles where key is vehicle number and value is vehicle
     * 
     * @return
     */
    @Cacheable(value = "vehicleSpringCache", key = "{#root.methodName}")
    Map<String, Vehicle> getVehicleNumberVehicleMap();

    /**
     * This method filters the trackings on the basis of trips.
     * 
     * @param trackings
     * @return
     */
    List<CustomVehicleNodeTrackingDto> filterTheTrackings(List<CustomVehicleNodeTrackingDto> trackings, Boolean isDryRun,
                                                          Map<Long, UnallocatedTrackingsLog> unallocatedTrackingLogsByTripId, List<NodeDto> hubs,
                                                          Map<String, Vehicle> vehicleNumberVehicleMap);

    /**
     * This method splits the list of trips into allocated and unallocated trackings
     * 
     * @param trackings
     * @param allocatedTrackings
     * @param unallocatedTrackings
     * @param doubleDriversPairsByVehicleNumber
     * @param vehicleNumberVehicleMap
     */
    void splitIntoAllocatedAndUnallocated(List<CustomVehicleNodeTrackingDto> trackings,
                                          List<CustomVehicleNodeTrackingDto> allocatedTrackings, List<CustomVehicleNodeTrackingDto> unallocatedTrackings,
                                          Map<String, List<DoubleDriverPair>> doubleDriversPairsByVehicleNumber, Map<String, Vehicle> vehicleNumberVehicleMap);

    /**
     * This method sorts the list of trips, which would be used for further processing
     * 
     * @param trackings
     * @return
     */
    List<CustomVehicleNodeTrackingDto> sortTrackings(List<CustomVehicleNodeTrackingDto> trackings);

    /**
     * Overload that works on trip ids and reads the trackings through trackingMapForTrip, which is
     * keyed by trip id. It returns ids rather than trackings. The Javadoc that follows describes
     * the overload taking a list of trackings, not this one.
     */
    List<Long> sortTrackingsByPriority(List<Long> tripIds, Map<Long, CustomVehicleNodeTrackingDto> trackingMapForTrip);
    /**
     * This method sorts the list of trips by priority
     * 
     * @param trackings
     * @return
     */
    List<CustomVehicleNodeTrackingDto> sortTrackingsByPriority(List<CustomVehicleNodeTrackingDto> trackings);

    /**
     * This method returns a list of the trips in which starting node is either the lastNode(hub) of this trip or starting node
     * of the next trip is the last hub of this trip
     * 
     * @param trackings
     * @param vehicleNodeTracking
     * @return
     */
    List<CustomVehicleNodeTrackingDto> fetchTrackingsWithHigherPriority(List<CustomVehicleNodeTrackingDto> trackings,
                                                                        CustomVehicleNodeTrackingDto vehicleNodeTracking);

    /**
     * This method returns a list of the trips with lower priority than the given tracking.
     * 
     * @param trackings
     * @param vehicleNodeTracking
     * @param allocatedTrackings
     * @param tripMap
     * @return
     */
    List<CustomVehicleNodeTrackingDto> fetchTrackingsWithLowerPriority(List<CustomVehicleNodeTrackingDto> trackings,
                                                                       CustomVehicleNodeTrackingDto vehicleNodeTracking, List<CustomVehicleNodeTrackingDto> allocatedTrackings,
                                                                       Map<Long, PilotManagementTripDto> tripMap);

}
