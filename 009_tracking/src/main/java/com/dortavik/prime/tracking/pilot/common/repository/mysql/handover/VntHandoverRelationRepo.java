/*
 * Spring Data repository linking vehicle node tracking ids to handovers, active rows only. The
 * lookup by handover id returns one relation or null and fails if several are active; the lookups
 * by one tracking id or by a list of them return lists.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.handover;

import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VntHandoverRelation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface VntHandoverRelationRepo extends JpaRepository<VntHandoverRelation, Long> {

  VntHandoverRelation findByHandoverIdAndIsActiveIsTrue(Long handoverId);

  List<VntHandoverRelation> findByVehicleNodeTrackingIdAndIsActiveIsTrue(Long vehicleNodeTrackingId);

  List<VntHandoverRelation> findByVehicleNodeTrackingIdInAndIsActiveIsTrue(List<Long> vehicleNodeTrackingIds);

}
