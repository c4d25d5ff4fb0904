/*
 * Sends a line-haul trip status change to the planning service over REST. Any failure, whether
 * thrown or a non-true reply, is turned into one generic PrimeException.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.restclient.impl.PrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.VehiclePlanningService;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class VehiclePlanningServiceImpl implements VehiclePlanningService {

  private static final Logger log = LoggerFactory.getLogger(VehiclePlanningServiceImpl.class);

  @Value("${planning.url}")
  private String PLANNING_BASE_URL;

  private final PrimeRestClient primeRestClient;

  @Override
  public void updateLineHaulTripStatus(Long lhtId, String tripStatus) {
    // The base URL is joined with no separator, so the configured value must end in a slash. The
    // braces stay literal, and lhtId and tripStatus are passed to the client alongside the URL.
    String url = PLANNING_BASE_URL
        + "linehaultrips/update-lht-status/{lhtId}/{tripStatus}";
    try {
      Boolean updated = primeRestClient.post(url, null, null, Boolean.class, false,
          true, lhtId, tripStatus);
      // Both a null reply and false count as failure.
      if(!Boolean.TRUE.equals(updated)) {
        throw new PrimeException("Some error occurred. Updated: " + updated);
      }
    }
    catch(Exception ex) {
      // This also catches the PrimeException thrown above, so callers always get the same message
      // and the detail is only in the log.
      log.error("Unable to update LHT status in planning. Error:{}", ex.getMessage(), ex);
      throw new PrimeException("Pilot trip action update failed.");
    }
  }
}
