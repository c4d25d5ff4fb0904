/*
 * Spring Data repository for trip-to-contract-route links, with one lookup by line-haul trip id
 * that returns a single row and whose query is derived from the method name.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripContractRouteRelation;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LineHaulTripContractRouteRelationRepository extends JpaRepository<LineHaulTripContractRouteRelation, Long> {
  LineHaulTripContractRouteRelation findByLineHaulTripIdAndIsActiveIsTrue(Long lineHaulTripId);

}
