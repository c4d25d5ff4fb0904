/*
 * Spring Data lookups over the trip-to-vehicle-planning links in both directions, either one at a
 * time or in bulk.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripVehiclePlanningRelation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface LineHaulTripVehiclePlanningRelationRepository extends
    JpaRepository<LineHaulTripVehiclePlanningRelation, Long> {

  /**
   * Single-result lookups return null when nothing matches and throw when more than one row does.
   */
  LineHaulTripVehiclePlanningRelation findByVehiclePlanningId(Long id);

  List<LineHaulTripVehiclePlanningRelation> findByVehiclePlanningIdIn(List<Long> ids);

  LineHaulTripVehiclePlanningRelation findByLineHaulTripId(Long id);

  /**
   * Returns only the trip ids and uses no distinct, so a trip linked to several of the given
   * planning ids appears once per link.
   */
  @Query(value = "select lhtvpr.lineHaulTripId from LineHaulTripVehiclePlanningRelation lhtvpr where lhtvpr.vehiclePlanningId in (:vehiclePlanningIds )")
  List<Long> findLineHaulTripIdsForVehiclePlanningIds(@Param("vehiclePlanningIds") List<Long> vpIds);

  List<LineHaulTripVehiclePlanningRelation> findByLineHaulTripIdIn(List<Long> lineHaulTripIds);
}
