/*
 * Spring Data JPA repository for SectionHardshipRate entities keyed by Long, adding one derived
 * lookup by start node, end node and incentive.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.incentive;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.incentive.SectionHardshipRate;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SectionHardshipRateRepository extends JpaRepository<SectionHardshipRate, Long> {

  /**
   * Matches all six arguments plus an active flag of true, and returns the match with the highest
   * id, or null when none matches, so an older duplicate row is never returned.
   */
  SectionHardshipRate findTopByStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndIncentiveTypeAndIncentiveSubTypeAndIsActiveTrueOrderByIdDesc(
      Long startNodeId, NodeType startNodeType, Long endNodeId, NodeType endNodeType,
      IncentiveType incentiveType, IncentiveSubType incentiveSubType);

}
