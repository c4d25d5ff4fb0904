package com.dortavik.prime.tracking.pilot.common.service.autoAllocation;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;

import java.util.List;

/**
 * Service layer interface for validating automatic allocation of pilots to trips
 */

public interface AllocationValidationService {

    /**
     * This method validates the allocation of the given pilots to the trip and returns a boolean
     *
     * @param trip
     * @param pilots
     * @param pilotStates
     * @param isreservedPilotChecked
     * @return
     */
    boolean validateAllocation(PilotManagementTripDto trip, List<BasicPilotInfoDTO> pilots, List<PilotStateDTO> pilotStates,
                               boolean isreservedPilotChecked);
    /**
     * This method validates if lead - accent pairs are valid for the vehicle or not
     *
     * @param pilots
     * @return
     */
    boolean checkIfDoubleDriversAssignedAreValid(List<BasicPilotInfoDTO> pilots);

    /**
     * This method validates that we're not sending two pilots back for the same trip in one day. Also marks the idle pilot
     * on DryRun as the one being away
     * 
     * @param trip
     * @param trackings
     * @return
     */
    List<BasicPilotInfoDTO> validateAndUpdateAwayPilotOnDryRun(PilotManagementTripDto trip, List<VehicleNodeTrackingDto> trackings) throws Exception;
    

    /**
     * This method checks if driving pilot is being marked as idle pilot or not
     * 
     * @param pilots
     * @return
     */
    List<BasicPilotInfoDTO> checkAndUpdateDrivingPilot(List<BasicPilotInfoDTO> pilots) throws Exception;

}
