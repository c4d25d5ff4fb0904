/*
 * Fills a templated URL on the vehicle service, turning the trip window into epoch millis, and
 * lets IPrimeRestClient call it. Any exception on the way becomes null.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.dto.VehicleMileageDto;
import com.dortavik.prime.tracking.pilot.common.restclient.IPrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.SourceMileageApiService;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Asks the vehicle service (vehicle.internalurl) for a vehicle's fuel readings and mileage over a
 * time window. A failed call gives null, which callers treat as no mileage.
 */
@Slf4j
@Service
public class SourceMileageApiServiceImpl implements SourceMileageApiService {

  @Value("${vehicle.internalurl}")
  private String vehicleInternalUrl;

  @Autowired private IPrimeRestClient primeRestClient;

  @Override
  public VehicleMileageDto getSourceVehicleMileage(String vehicleNumber, DateTime tripStartTime,
      DateTime tripEndTime) {
    // A null tripStartTime or tripEndTime throws NullPointerException inside this try, so that
    // case also logs and returns null.
    try {
      // The three {placeholders} are filled in order from the trailing arguments of the get call:
      // the vehicle number, then start and end as epoch millis. For example, a 10:00 to 12:00
      // window sends two values 7,200,000 apart.
      String url = vehicleInternalUrl
          + "/fuel_desk/vehicle_mileage?vehicleNumber={vehicleNumber}&startTime={startTime}&endTime={endTime}";
      return primeRestClient.get(url, null, VehicleMileageDto.class, false, true, vehicleNumber,
          tripStartTime.getMillis(), tripEndTime.getMillis());
    } catch (Exception e) {
      // The trailing exception is logged with its stack trace after the three placeholders are
      // filled.
      log.error("Failed to fetch mileage of {} from {} to {}", vehicleNumber, tripStartTime,
          tripEndTime, e);
      return null;
    }
  }
}
