/*
 * Spring Data JPA repository for TripNextNode rows: rows with no next node id, and rows for given
 * journey ids of one type; neither query filters on an active flag.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.TripNextNode;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TripNextNodeMySqlRepository extends JpaRepository<TripNextNode, Long> {

  List<TripNextNode> findByNextNodeIdIsNull();

  List<TripNextNode> findByJourneyIdInAndJourneyType(List<Long> journeyIds, JourneyType journeyType);
}
