/*
 * Declares lookups over the relation between a linehaul trip and a vehicle planning: by its own
 * id, by planning id or by trip id. It also maps planning ids to trip ids singly or in bulk, maps
 * a trip id back to a planning id, and looks relations up by a list of trip ids.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripVehiclePlanningRelation;

import java.util.List;

public interface LineHaulTripVehiclePlanningRelationService {

  LineHaulTripVehiclePlanningRelation findById(Long id);

  LineHaulTripVehiclePlanningRelation findByVehiclePlanningId(Long vehiclePlanningId);

  LineHaulTripVehiclePlanningRelation findByLineHaulTripId(Long lineHaulTripId);

  Long getLineHaulTripIdFromVehiclePlanningId(Long vehiclePlanningId);

  List<Long> getLineHaulTripIdsFromVehiclePlanningIdList(List<Long> vehiclePlanningIdList);

  Long getVehiclePlanningIdFromLineHaulTripId(Long lineHaulTripId);

  List<LineHaulTripVehiclePlanningRelation> findByLineHaulTripIdList(List<Long> tripIdList);
}
