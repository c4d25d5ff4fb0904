package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.restclient.IPrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.TrackerService;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Forwards the position of a manual start or end action to the GPS tracker (the node detection
 * service at gps.athena.base.url), as a data point of the source "DORTAVIK_PILOT:" + id, the
 * source id DutyServiceImpl asks that service about.
 */
@Slf4j
@Service
public class TrackerServiceImpl implements TrackerService {

  @Value("${gps.athena.base.url}")
  private String gpsAthenaBaseUrl;

  @Autowired private IPrimeRestClient primeRestClient;

  @Override
  public void sendLatLongDetailsToTrackerForManualAction(Long dutyId,
      PilotActionRequestDTO pilotActionRequest) {
    DateTime timestamp = null != pilotActionRequest.getTimestamp()
        ? pilotActionRequest.getTimestamp() : DateTime.now();
    Map<String, Object> dataPoint = new HashMap<>();
    dataPoint.put("sourceId", "DORTAVIK_PILOT:" + dutyId);
    dataPoint.put("latitude", pilotActionRequest.getLatitude());
    dataPoint.put("longitude", pilotActionRequest.getLongitude());
    dataPoint.put("timestamp", timestamp.getMillis());
    dataPoint.put("actionType", pilotActionRequest.getActionType());
    dataPoint.put("nodeId", pilotActionRequest.getNodeId());
    dataPoint.put("nodeType", pilotActionRequest.getNodeType());
    dataPoint.put("activityId", pilotActionRequest.getActivityId());
    dataPoint.put("vehicleNodeTrackingId", pilotActionRequest.getVehicleNodeTrackingId());
    // A failed send is logged only: the action itself goes on.
    try {
      primeRestClient.post(gpsAthenaBaseUrl + "/nodedetection/manual_action", null, dataPoint,
          Object.class, true, false);
    } catch (Exception e) {
      log.error("Failed to send manual action position for {} to tracker", dutyId, e);
    }
  }
}
