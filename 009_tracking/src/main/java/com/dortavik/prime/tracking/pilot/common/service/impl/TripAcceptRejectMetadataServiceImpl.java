/*
 * Thin service over the trip accept/reject metadata repository. Each public method forwards to one
 * repository query or save, passing the vehicle number, trip action or line-haul trip id straight
 * through. Only getByStatus post-processes, mapping each entity to a DTO through the private
 * convert method. The single repository field is set through the constructor, and @FieldDefaults
 * with makeFinal makes it private and final.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.dto.TripAcceptRejectMetadataDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotTripAction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.TripAcceptRejectMetadata;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.TripAcceptRejectMetadataRepository;
import com.dortavik.prime.tracking.pilot.common.service.TripAcceptRejectMetadataService;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class TripAcceptRejectMetadataServiceImpl implements TripAcceptRejectMetadataService {

  TripAcceptRejectMetadataRepository tripAcceptRejectMetadataRepository;

  @Override
  public TripAcceptRejectMetadata getByVehicleNumberAndStatus(
      String vehicleNumber, PilotTripAction status) {
    // Vehicle number and action go to the query unchanged; no null or blank checks happen here.
    return tripAcceptRejectMetadataRepository.findByVehicleNumberAndPilotTripActionAndIsActiveTrue(
        vehicleNumber, status);
  }

  @Override
  public List<TripAcceptRejectMetadata> getByVehicleNumberInAndStatus(
      List<String> vehicleNumbers, PilotTripAction tripAction) {
    // No empty-list check is made before the query.
    return tripAcceptRejectMetadataRepository
        .findByVehicleNumberInAndPilotTripActionAndIsActiveTrue(vehicleNumbers, tripAction);
  }

  @Override
  public TripAcceptRejectMetadata getLatestByLineHaulTripId(Long lhtId) {
    // The query name orders by id descending, so the row returned is meant to be the one with the
    // highest id for this trip.
    return tripAcceptRejectMetadataRepository.findByLineHaulTripIdOrderByIdDesc(lhtId);
  }

  @Override
  public TripAcceptRejectMetadata save(TripAcceptRejectMetadata tripAcceptRejectMetadata) {
    return tripAcceptRejectMetadataRepository.save(tripAcceptRejectMetadata);
  }

  @Override
  public TripAcceptRejectMetadata getLatestByVehicleNumber(String vehicleNumber) {
    // Picks the first active row ordered by event-fired timestamp descending, meaning the most
    // recently fired event for the vehicle.
    return tripAcceptRejectMetadataRepository
        .findFirstByVehicleNumberAndIsActiveTrueOrderByEventFiredTimeStampDesc(vehicleNumber);
  }

  @Override
  public List<TripAcceptRejectMetadataDto> getByStatus(PilotTripAction tripAction) {
    // Every returned entity is converted, and an empty result yields an empty list.
    return tripAcceptRejectMetadataRepository.findByPilotTripAction(tripAction).stream()
        .map(this::convert)
        .collect(Collectors.toList());
  }

  /**
   * Copies ten fields one by one; any entity field not listed here does not reach the DTO.
   */
  private TripAcceptRejectMetadataDto convert(TripAcceptRejectMetadata metadata) {
    return TripAcceptRejectMetadataDto.builder()
        .id(metadata.getId())
        .lineHaulTripId(metadata.getLineHaulTripId())
        .pilotTripAction(metadata.getPilotTripAction())
        .eventFiredTimeStamp(metadata.getEventFiredTimeStamp())
        .eventExpiredTimeStamp(metadata.getEventExpiredTimeStamp())
        .pilotId(metadata.getPilotId())
        .pilotName(metadata.getPilotName())
        .vehicleNumber(metadata.getVehicleNumber())
        .rejectionReasonId(metadata.getRejectionReasonId())
        .customRejectionReason(metadata.getCustomRejectionReason())
        .build();
  }

  /**
   * Constructor injection; this is the only place the final repository field is assigned.
   */
  @Autowired
  @ConstructorProperties({"tripAcceptRejectMetadataRepository"})
  public TripAcceptRejectMetadataServiceImpl(
      final TripAcceptRejectMetadataRepository tripAcceptRejectMetadataRepository) {
    this.tripAcceptRejectMetadataRepository = tripAcceptRejectMetadataRepository;
  }
}
