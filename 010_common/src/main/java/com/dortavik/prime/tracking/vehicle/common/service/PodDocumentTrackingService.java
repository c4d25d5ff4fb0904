/*
 * Declares storage and lookup for PodDocumentTracking rows, single or in bulk. Rows can be listed
 * per linehaul trip id.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.ClientRouteNode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.PodDocumentTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodMaster;

import java.util.List;
import java.util.Map;

public interface PodDocumentTrackingService {

  PodDocumentTracking save(PodDocumentTracking podDocumentTracking);

  List<PodDocumentTracking> save(List<PodDocumentTracking> podDocumentTrackings);

  PodDocumentTracking getPodDocumentTracking(Long id);

  List<PodDocumentTracking> getPodDocumentTrackings(Long lineHaulTripId);

  /**
   * This richer listing also takes the trip's PodMaster entries, a sequence number and the client
   * route nodes grouped by warehouse type, to select or build the document trackings for that
   * trip.
   */
  List<PodDocumentTracking> getPodDocumentTrackings(Long lineHaulTripId,
      List<PodMaster> podMasterList, int sequence,
      Map<ClientWarehouseType, List<ClientRouteNode>> clientRouteNodeByClientWarehouse);
}
