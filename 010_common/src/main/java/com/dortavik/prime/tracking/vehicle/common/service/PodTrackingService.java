/*
 * Declares the proof-of-delivery tracking contract. It covers saving and loading PodTracking rows,
 * creating one when a linehaul trip closes and recording an uploaded POD. It also covers updating
 * the trip's next node and finding trackings not yet submitted, in total or for one node.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.athena.utility.dto.TripNodeDto;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.PodUploadDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodTracking;

import java.util.List;

public interface PodTrackingService {
  PodTracking save(PodTracking podTracking);

  List<PodTracking> save(List<PodTracking> podTrackings);

  PodTracking getPodTracking(Long id);

  /**
   * Called with the closed linehaul trip, and returns the PodTracking it produces.
   */
  PodTracking triggerOnTripClosure(LineHaulTrip lineHaulTrip);

  PodTracking findByJourneyTypeAndJourneyIdAndIsActiveTrue(JourneyType journeyType, Long id);

  PodTracking uploadPod(PodUploadDto podUploadDto);

  PodTracking updateNextNodeInfo(LineHaulTrip lineHaulTrip, TripNodeDto nextTripNode);
  
  List<PodTracking> findAllNonSubmittedTrackingForNode(NodeType location, Long id);

  PodTracking findById(Long id);

  /**
   * Takes no arguments, so the implementation selects by itself which document tracking rows to
   * create.
   */
  void createMissingPodDocumentTracking();
  
  List<PodTracking> findAllNonSubmittedTracking();
}
