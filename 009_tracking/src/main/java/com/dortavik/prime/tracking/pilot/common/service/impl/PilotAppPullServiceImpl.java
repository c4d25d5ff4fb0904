/*
 * Builds the pull response the pilot app reads: the vehicle mapped to the pilot, the latest trip
 * status, the running trip id, the pending trip with its accept/reject window, and whether the
 * pilot is available. getPilotTripDetails first resolves the pilot's in-progress vehicle mapping.
 * The vehicle number from that mapping then keys every later lookup. Two populate methods fill the
 * same response object in turn. Trip details are filled before availability, so a failed trip
 * lookup throws before any availability lookup is made.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.response.PendingTripDetailsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.response.PilotAppPullResponseDTO;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LatestTripDetailsForVehicleDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LineHaulTripDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleServicingDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotLatestTripStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotVehicleMappingStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotVehicleMapping;
import com.dortavik.prime.tracking.pilot.common.model.mysql.TripAcceptRejectMetadata;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Unavailability;
import com.dortavik.prime.tracking.pilot.common.service.LineHaulTripService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAppPullService;
import com.dortavik.prime.tracking.pilot.common.service.TripAcceptRejectMetadataService;
import com.dortavik.prime.tracking.pilot.common.service.asset.PilotAssetTrackingApiService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleMappingService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleUnavailabilityService;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Dependencies come in only through the constructor and are final, so the service keeps no
 * per-request state between calls.
 */
@Service
public class PilotAppPullServiceImpl implements PilotAppPullService {
    private static final Logger log = LoggerFactory.getLogger(PilotAppPullServiceImpl.class);

    private final PilotVehicleMappingService pilotVehicleMappingService;
    private final LineHaulTripService lineHaulTripService;
    private final TripAcceptRejectMetadataService tripAcceptRejectMetadataService;
    private final PilotVehicleUnavailabilityService pilotVehicleUnavailabilityService;
    private final PilotAssetTrackingApiService pilotAssetTrackingApiService;


    @Override
    public PilotAppPullResponseDTO getPilotTripDetails(Long pilotId) {
        if (pilotId == null) {
            throw new PrimeException("Pilot id cannot be null to fetch relevant details");
        }
        // Only a mapping in IN_PROGRESS status that the service treats as active is used. A null
        // result and a mapping whose vehicle number is blank, such as "  ", are both rejected
        // below, because an empty key would make every later lookup meaningless.
        PilotVehicleMapping pilotVehicleMapping = pilotVehicleMappingService
                .findByPilotIdAndMappingStatusAndIsActive(pilotId, PilotVehicleMappingStatus.IN_PROGRESS);

        if (pilotVehicleMapping == null || StringUtils.isBlank(pilotVehicleMapping.getVehicleNumber())) {
            throw new PrimeException("No valid vehicle found mapped to pilot id: %s", pilotId);
        }
        PilotAppPullResponseDTO pilotAppPullResponseDTO = new PilotAppPullResponseDTO();

        //Fetch Latest Status details
        String vehicleNumber = pilotVehicleMapping.getVehicleNumber();
        pilotAppPullResponseDTO.setVehicleNumber(vehicleNumber);
        // This throws if the trip service returns null; the exception propagates to the caller and
        // no partial response is returned.
        populateLatestTripDetails(pilotAppPullResponseDTO, vehicleNumber);

        //Fetch Unavailability details
        populateUnavailabilityDetails(pilotAppPullResponseDTO, vehicleNumber);
        return pilotAppPullResponseDTO;
    }

    /**
     * Gathers end timestamps from three sources, all keyed by vehicle number: the pilot
     * unavailability and the vehicle unavailability in effect at the current time, and the
     * servicing entries from asset tracking for the window now to now. The latest end decides
     * availability.
     */
    private void populateUnavailabilityDetails(PilotAppPullResponseDTO pilotAppPullResponseDTO, String vehicleNumber) {
        //Fetch Unavailability details of Pilot, Vehicle and Vehicle servicing
        Optional<Unavailability> pilotUnavailabilityOptional =
                pilotVehicleUnavailabilityService.getPilotUnavailabilityOnCurrentTimestamp(vehicleNumber);
        Optional<Unavailability> vehicleUnavailabilityOptional =
                pilotVehicleUnavailabilityService.getVehicleUnavailabilityOnCurrentTimestamp(vehicleNumber);
        List<VehicleServicingDto> vehicleServicingDtoList =
                pilotAssetTrackingApiService.getVehicleServicingDtoForVehicle(vehicleNumber, DateTime.now(), DateTime.now());
        // Servicing end times go in first, and then each present Optional adds one more, so the
        // list holds between zero and the servicing count plus two entries.
        List<DateTime> allUnavailabilityEndTimeStamps = vehicleServicingDtoList.stream()
                .map(VehicleServicingDto::getEndTimestamp).collect(Collectors.toList());
        pilotUnavailabilityOptional.ifPresent(unavailability -> allUnavailabilityEndTimeStamps.add(unavailability.getEndTimestamp()));
        vehicleUnavailabilityOptional.ifPresent(unavailability -> allUnavailabilityEndTimeStamps.add(unavailability.getEndTimestamp()));
        // An empty list gives null, which the check below treats as available.
        DateTime maxUnavailabilityEndTimestamp = allUnavailabilityEndTimeStamps.stream().max(DateTime::compareTo).orElse(null);

        // Example: if the latest end is 14:00 and now is 13:30, the DTO gets isAvailable false and
        // nextAvailableTime 14:00. At 14:05 it gets true with nextAvailableTime set to the current
        // time. At exactly 14:00 isAfter is false, so the pilot is still reported unavailable.
        if (maxUnavailabilityEndTimestamp == null || DateTime.now().isAfter(maxUnavailabilityEndTimestamp)) {
            pilotAppPullResponseDTO.setIsAvailable(Boolean.TRUE);
            pilotAppPullResponseDTO.setNextAvailableTime(DateTime.now());
        } else {
            pilotAppPullResponseDTO.setIsAvailable(Boolean.FALSE);
            pilotAppPullResponseDTO.setNextAvailableTime(maxUnavailabilityEndTimestamp);
        }
    }

    /**
     * Sets the trip status, the running trip id when a running trip exists, and a pending-trip
     * block when a pending trip exists. The running and pending fields are independent, so both
     * can be set.
     */
    private void populateLatestTripDetails(PilotAppPullResponseDTO pilotAppPullResponseDTO, String vehicleNumber) {
        LatestTripDetailsForVehicleDto latestTripDetailsForVehicleDto = lineHaulTripService
                .getLatestTripDetailsForVehicle(vehicleNumber);
        if (latestTripDetailsForVehicleDto == null) {
            throw new PrimeException("Failed to fetch latest trip details for vehicle number: %s", vehicleNumber);
        }
        // The status is derived before the null checks below and is set even when neither a
        // running nor a pending trip exists.
        pilotAppPullResponseDTO.setPilotLatestTripStatus(getPilotLatestTripStatusForVehicleNumber(latestTripDetailsForVehicleDto));
        if (latestTripDetailsForVehicleDto.getRunningTrip() != null) {
            pilotAppPullResponseDTO.setRunningLineHaulTripId(latestTripDetailsForVehicleDto.getRunningTrip().getId());
        }
        if (latestTripDetailsForVehicleDto.getPendingTrip() != null) {
            LineHaulTripDetailsDto pendingTripDetails = latestTripDetailsForVehicleDto.getPendingTrip();
            PendingTripDetailsDTO pendingTripDetailsDTO = new PendingTripDetailsDTO();
            pendingTripDetailsDTO.setLineHaulTripId(pendingTripDetails.getId());
            pendingTripDetailsDTO.setPlacementTime(pendingTripDetails.getPlacementTimestamp());
            pendingTripDetailsDTO.setLoadingClientWarehouseCity(pendingTripDetails.getLoadingWarehouseCity());
            pendingTripDetailsDTO.setUnloadingClientWarehouseCity(pendingTripDetails.getUnloadingWarehouseCity());
            // Looks up only the newest accept/reject record for the pending trip. When there is
            // none, both request times stay unset and the app receives only the trip and city
            // fields.
            TripAcceptRejectMetadata tripAcceptRejectMetadata = tripAcceptRejectMetadataService
                    .getLatestByLineHaulTripId(pendingTripDetails.getId());
            if (tripAcceptRejectMetadata != null) {
                pendingTripDetailsDTO.setAcceptRejectRequestRaisedTime(tripAcceptRejectMetadata.getEventFiredTimeStamp());
                pendingTripDetailsDTO.setAcceptRejectAutoExpiryTime(tripAcceptRejectMetadata.getEventExpiredTimeStamp());
            }
            pilotAppPullResponseDTO.setPendingTripDetailsDto(pendingTripDetailsDTO);
        }
    }

    /**
     * Precedence: running plus pending gives RUNNING_AND_PLANNED, running alone gives RUNNING,
     * pending alone gives PLANNED. The closed trip is consulted only when neither of those exists
     * and then gives COMPLETED.
     */
    private PilotLatestTripStatus getPilotLatestTripStatusForVehicleNumber(
            LatestTripDetailsForVehicleDto latestTripDetailsForVehicleDto) {
        if (latestTripDetailsForVehicleDto.getPendingTrip() != null
                && latestTripDetailsForVehicleDto.getRunningTrip() != null) {
            return PilotLatestTripStatus.RUNNING_AND_PLANNED;

        } else if (latestTripDetailsForVehicleDto.getRunningTrip() != null) {
            return PilotLatestTripStatus.RUNNING;

        } else if (latestTripDetailsForVehicleDto.getPendingTrip() != null) {
            return PilotLatestTripStatus.PLANNED;

        } else if (latestTripDetailsForVehicleDto.getClosedTrip() != null) {
            return PilotLatestTripStatus.COMPLETED;
        }
        // No running, pending or closed trip yields null, so the response carries no status.
        return null;
    }

    @Autowired
    @ConstructorProperties({"pilotVehicleMappingService", "lineHaulTripService", "tripAcceptRejectMetadataService",
            "pilotVehicleUnavailabilityService", "pilotAssetTrackingApiService"})
    public PilotAppPullServiceImpl(PilotVehicleMappingService pilotVehicleMappingService,
            LineHaulTripService lineHaulTripService, TripAcceptRejectMetadataService tripAcceptRejectMetadataService,
            PilotVehicleUnavailabilityService pilotVehicleUnavailabilityService,
            PilotAssetTrackingApiService pilotAssetTrackingApiService) {
        this.pilotVehicleMappingService = pilotVehicleMappingService;
        this.lineHaulTripService = lineHaulTripService;
        this.tripAcceptRejectMetadataService = tripAcceptRejectMetadataService;
        this.pilotVehicleUnavailabilityService = pilotVehicleUnavailabilityService;
        this.pilotAssetTrackingApiService = pilotAssetTrackingApiService;
    }
}
