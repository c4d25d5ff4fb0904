package com.dortavik.prime.tracking.common.service;

import com.dortavik.athena.utility.dto.TripNodeDto;

/**
 * Node events of a vehicle: where it goes next after a given time.
 */
public interface NodeEventService {

  TripNodeDto getTripNodeDto(String vehicleNumber, Long timestamp);
}
