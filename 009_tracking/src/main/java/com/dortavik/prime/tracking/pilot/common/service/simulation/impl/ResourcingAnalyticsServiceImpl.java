/*
 * Walks each simulated pilot activity's trips in order and pairs a trip that starts at the pilot's
 * parent node with a later trip whose next tracking ends at that node, collecting each such pair
 * as a round trip.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.impl;

import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingPilotRoleDTO;
import com.dortavik.prime.tracking.pilot.common.model.mongo.DummyActivity;
import com.dortavik.prime.tracking.pilot.common.service.simulation.ResourcingAnalyticsService;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

@Service
public class ResourcingAnalyticsServiceImpl implements ResourcingAnalyticsService {

  public void generateSectionWiseStats(List<DummyActivity> simulatedPilotActivities) {
    List<PilotRoundTrip> roundTrips = new ArrayList<>();
    for (DummyActivity dummyActivity : simulatedPilotActivities) {
      VehicleNodeTrackingPilotRoleDTO outgoingTrip =null;
      VehicleNodeTrackingPilotRoleDTO incomingTrip =null;
      for (VehicleNodeTrackingPilotRoleDTO trip : dummyActivity.getVehicleNodeTrackingDTOs()) {
        // A trip starting at the parent node becomes the pending outgoing leg. A second such trip
        // before any return replaces the first.
        if(trip.getTracking().getNode().equals(dummyActivity.getPilotStateDTO().getParentNode())){
          outgoingTrip = trip;
        }
        else if(trip.getTracking().getNextTracking().getNode().equals(dummyActivity.getPilotStateDTO().getParentNode())){
          incomingTrip = trip;
          // If no outgoing leg was seen since the last pair, the pair is stored with a null
          // outgoing trip.
          roundTrips.add(new PilotRoundTrip(outgoingTrip,incomingTrip));
          // Clearing both legs makes each pair use only trips seen after the previous pair.
          outgoingTrip = null;
          incomingTrip = null;
        }
      }
    }
  }

  /**
   * Non-static inner class whose generated constructor takes the outgoing trip and then the
   * incoming trip.
   */
  @AllArgsConstructor
  public class PilotRoundTrip{

    VehicleNodeTrackingPilotRoleDTO outgoingTrip;
    VehicleNodeTrackingPilotRoleDTO incomingTrip;

  }


}
