package com.dortavik.prime.tracking.pilot.common.service.autoAllocation;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DoubleDriverPair;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.dto.PilotDryRunRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.AutoAllocationDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.PilotAutoAllocationParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.HomeAwayList;
import com.dortavik.prime.tracking.pilot.common.model.mongo.AutoAllocationFinalStatistics;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.OdPairPilotBuffer;

import java.util.List;
import java.util.Map;

/**
 * Service layer interface for dry runs in automatic allocation of pilots to trips
 * 
 */

public interface DryRunService {

        /**
         * This method maintains the Pilot to trip ratio @ pitstop.
         * 
         * @param originNodeTrackings
         * @param unallocatedTrackings
         * @param doubleDriverPairsByVehicleNumber
         * @param vehicleNumberVehicleMap
         * @param pilotsByTripId
         * @param tripMap
         * @param bufferMap
         * @param supplyPool
         * @param region
         * @param pitstopMap
         */
        void maintainPilotToTrackingRatioAtPitstop(List<CustomVehicleNodeTrackingDto> originNodeTrackings,
                        List<CustomVehicleNodeTrackingDto> unallocatedTrackings,
                        Map<String, List<DoubleDriverPair>> doubleDriverPairsByVehicleNumber,
                        Map<String, Vehicle> vehicleNumberVehicleMap,
                        Map<Long, List<BasicPilotInfoDTO>> pilotsByTripId,
                        Map<Long, PilotManagementTripDto> tripMap, Map<String, OdPairPilotBuffer> bufferMap,
                        Map<NodeDto, HomeAwayList> supplyPool,
                        String region,
                        Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> pitstopMap,
                        Map<Long, AutoAllocationDto> pilotSuppliedTripMap,
                        List<CustomVehicleNodeTrackingDto> allocatedTrackings,
                        PilotAutoAllocationParamsDto automationParams,
                        Map<Long, AutoAllocationFinalStatistics> statisticsByTripId,
                        Map<String, AutoAllocationFinalStatistics> statisticsByVehicle,
                        Boolean isDryRun,
                        Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> pendingTrackingsByNode,
                        List<NodeDto> hubs, Map<Long, User> usersById, Map<String, Client> clientsByCode,
                        Map<String, List<PilotDryRunRequestDto>> pilotDryRunRequestsByVehicle,
                        List<NodeDto> originNodes
                        );

        /**
         * This method sends the idle pilots waiting at a node for pending initial and final sector to home based on pilot requests
         * and Dry Run algorithm.
         * 
         * @param supplyPool
         * @param pilotSuppliedTripMap
         * @param tripMap
         * @param pilotsByTripId
         * @param vehicleNumberVehicleMap
         * @param hubs
         * @param isDryRun
         */
        void sendWaitingPilotsHome(Map<NodeDto, HomeAwayList> supplyPool,
                        Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> pilotSuppliedTripMap,
                        Map<Long, AutoAllocationDto> pilotBackToHubMap,
                        Map<Long, PilotManagementTripDto> tripMap,
                        Map<String, List<PilotDryRunRequestDto>> dryRunRequestsMap,
                        Map<Long, List<BasicPilotInfoDTO>> pilotsByTripId,
                        Map<String, Vehicle> vehicleNumberVehicleMap,
                        Map<Long, AutoAllocationFinalStatistics> statisticsByTripId,
                        Map<String, AutoAllocationFinalStatistics> statisticsByVehicle,
                        List<NodeDto> hubs,
                        Boolean isDryRun,
                        Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> pendingTrackingsByNode,
                        Map<Long, User> usersById,
                        Map<Long, Hub> hubsById,
                        Map<String, Client> clientMap,
                        Map<Long, List<NodeDto>> parentChildNodesByHubMap, List<NodeDto> initialNodes,
                        List<NodeDto> finalNodes,
                        Map<Long, Map<Long, CustomVehicleNodeTrackingDto>> trackingsByVehicleNodeTrackingId,
                        Map<String, List<DoubleDriverPair>> doubleDriverPairsByVehicleNumber, PilotAutoAllocationParamsDto automationParams);

        /**
         * This method returns the best possible route sequence from the source node to the destination node.
         * 
         * @param sourceNode
         * @param destinationNode
         * @param backToHubNode
         * @param intermediateNodes
         * @return
         */

        List<NodeDto> getBestPossibleRouteSequence(NodeDto sourceNode, NodeDto destinationNode,
                        NodeDto backToHubNode,
                        List<NodeDto> intermediateNodes);

        /**
         * This method returns pilotStateDTO for which initialNode and finalNodes are passed as parameters.
         * 
         * @param supplyPool
         * @param pilotId
         * @param previousTripLastNode
         * @param finalNode
         * @return
         */
        PilotStateDTO getPilotStateDTOFromSupplyPool(Map<NodeDto, HomeAwayList> supplyPool, Long pilotId,
                        NodeDto previousTripLastNode, NodeDto finalNode);

}
