package com.dortavik.prime.tracking.pilot.common.service.handover;

import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VntHandoverRelation;

import java.util.List;
import java.util.Map;

public interface VntHandoverRelationService {

  /**
   * Creates and saves entity relation b/w vnt and handover
   *
   * @param vntId
   * @param handoverId
   * @param lastCompletedHandoverId
   */
  VntHandoverRelation createAndSaveHandoverRelation(Long vntId, Long handoverId,
      Long lastCompletedHandoverId);


  VntHandoverRelation getVntHandoverRelationByHandoverId(Long handoverId);

  List<VntHandoverRelation> getRelationsByVntId(Long vntId);

  /**
   * The map is keyed by vntId, and each value holds the relations of that vnt.
   */
  Map<Long, List<VntHandoverRelation>> getRelationMapByVntIdIn(List<Long> vntIds);

}
