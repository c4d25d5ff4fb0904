/*
 * Declares a single void method that works on two tracking pools of the same nested shape and on
 * the shared result maps. Its effect can reach the caller only by changing those passed-in maps.
 */
package com.dortavik.prime.tracking.pilot.common.service.autoAllocation;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DoubleDriverPair;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.PilotAutoAllocationParamsDto;

import java.util.List;
import java.util.Map;

public interface PriorityMatchingService {

    /**
     * trackingPool and trackingPoolCopy have the shape that
     * PilotAllocationService.getTrackingPoolMap returns, and matchingMap and allocatedPilots match
     * that interface's result maps.
     */
    void allocateBasedOnPriorityOrder(
            Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> trackingPool,
            Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> trackingPoolCopy,
            List<NodeDto> nodes,
            PilotAutoAllocationParamsDto params,
            Map<Long, PilotManagementTripDto> matchingMap,
            Map<Long, List<NodeDto>> destinationMap,
            Map<Long, List<BasicPilotInfoDTO>> allocatedPilots,
            Map<String, List<DoubleDriverPair>> doubleDriverPairs,
            Map<String, Vehicle> vehicles
    );
}
