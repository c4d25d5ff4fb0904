/*
 * Declares saving and lookup of LineHaulTripTrack records by linehaul trip id, singly or in
 * batches. It also declares validation from a received trip id and a vehicle number typed as Long,
 * an update of placement and availability time from a list of node trackings, and an update on
 * trip closure.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripTrack;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;

import java.util.List;

public interface LineHaulTripTrackService {

  LineHaulTripTrack save(LineHaulTripTrack lineHaulTripTrack);

  List<LineHaulTripTrack> save(List<LineHaulTripTrack> lineHaulTripTrackList);

  LineHaulTripTrack findLineHaulTripTrackingByLineHaulTripId(Long lineHaulTripId);

  List<LineHaulTripTrack> findLineHaulTripTrackingByLineHaulTripIdIn(List<Long> lineHaulTripIds);

  LineHaulTripTrack validateLineHaulTrip(Long lineHaulTripReceivedId, Long vehicleNumber);

  LineHaulTripTrack updatePlacementAndAvailabilityTime(
      List<VehicleNodeTracking> vehicleNodeTrackings);

  LineHaulTripTrack updateOnTripClosure(LineHaulTrip linehaulTrip);
}
