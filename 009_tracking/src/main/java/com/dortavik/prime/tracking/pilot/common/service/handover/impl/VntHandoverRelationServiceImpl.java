/*
 * Creates and queries relation rows that link a handover, an activity and a vehicle node tracking
 * id, passing every call to one repository. Lookups only return active relations, by handover id
 * or by one or many tracking ids. The batch lookup groups results by tracking id so callers can
 * find each tracking id's relations in the map.
 */
package com.dortavik.prime.tracking.pilot.common.service.handover.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VntHandoverRelation;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.handover.VntHandoverRelationRepo;
import com.dortavik.prime.tracking.pilot.common.service.handover.VntHandoverRelationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class VntHandoverRelationServiceImpl implements VntHandoverRelationService {

  private static final Logger log = LoggerFactory.getLogger(VntHandoverRelationServiceImpl.class);

  @Autowired private VntHandoverRelationRepo vntHandoverRelationRepo;

  @Override
  public VntHandoverRelation createAndSaveHandoverRelation(
      Long handoverId, Long activityId, Long vntId) {
    // The built relation sets only the three ids; any other fields are left to the entity's
    // defaults.
    return vntHandoverRelationRepo.save(
        VntHandoverRelation.builder()
            .handoverId(handoverId)
            .activityId(activityId)
            .vehicleNodeTrackingId(vntId)
            .build());
  }

  @Override
  public VntHandoverRelation getVntHandoverRelationByHandoverId(Long handoverId) {
    // Returns a single active relation for the handover, not a list.
    return vntHandoverRelationRepo.findByHandoverIdAndIsActiveIsTrue(handoverId);
  }

  @Override
  public List<VntHandoverRelation> getRelationsByVntId(Long vntId) {
    return vntHandoverRelationRepo.findByVehicleNodeTrackingIdAndIsActiveIsTrue(vntId);
  }

  @Override
  public Map<Long, List<VntHandoverRelation>> getRelationMapByVntIdIn(List<Long> vntIds) {
    List<VntHandoverRelation> vntHandoverRelations =
        vntHandoverRelationRepo.findByVehicleNodeTrackingIdInAndIsActiveIsTrue(vntIds);
    // An empty or null repository result yields a new empty HashMap; tracking ids with no active
    // relations are absent from the map rather than mapped to empty lists.
    if (!CollectionUtils.isEmpty(vntHandoverRelations)) {
      return vntHandoverRelations
          .stream()
          .collect(Collectors.groupingBy(VntHandoverRelation::getVehicleNodeTrackingId));
    }
    return new HashMap<>();
  }
}
