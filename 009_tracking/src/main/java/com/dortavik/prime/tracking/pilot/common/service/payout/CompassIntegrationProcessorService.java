package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.model.mongo.CompassRequest;

import java.util.List;

import org.joda.time.DateTime;

public interface CompassIntegrationProcessorService {

  public List<CompassRequest> getCompassData(DateTime startDate, DateTime endDate);


  /**
   * Build the list of CompassRequest to send when payouts are deleted.
   *
   * @param compassRequests existing compass requests
   * @return compass requests for the deleted payouts
   */
  List<CompassRequest> getCompassDataOnPayoutDelete(List<CompassRequest> compassRequests);

}
