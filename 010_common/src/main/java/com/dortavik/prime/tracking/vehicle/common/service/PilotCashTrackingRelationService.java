/*
 * Declares the contract for pilot-to-cash-tracking relations: reading open relations, and closed
 * ones up to a given time. It also covers saving in bulk, mapping from a cash tracking id back to
 * pilot ids or relation rows, and moving pilot cash when a pilot reset trigger fires.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.PilotCashTrackingRelation;

import java.util.List;

import org.joda.time.DateTime;

public interface PilotCashTrackingRelationService {
  List<PilotCashTrackingRelation> getOpenCashTrackingRelationForPilotIds(List<Long> lastCashTrackingIds);

  void save(List<PilotCashTrackingRelation> pilotCashTrackingRelations);

  List<PilotCashTrackingRelation> getClosedPilotCashRelationForPilotIds(List<Long> pilotIds,
                                                                                              DateTime toDate);

  List<Long> findPilotIdsForCashTrackingId(Long cashTrackingId);

  List<PilotCashTrackingRelation> findCashRelationsForCashTrackingId(Long cashTrackingId);

  void updatePilotCashOnPilotResetTrigger(Long pilotTriggerId, Long pilotResetTriggerId);
}
