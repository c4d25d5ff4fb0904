/*
 * Spring Data repository that reads active DoubleDriverPair rows in several ways. It can split
 * them by whether a single driver is allowed, filter them by vehicle type, or match vehicle type
 * plus an exact source and destination node, each given as id and NodeType.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DoubleDriverPair;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DoubleDriverPairRepository extends JpaRepository<DoubleDriverPair, Long> {

  List<DoubleDriverPair> findBySingleDriverAllowedIsFalseAndIsActiveIsTrue();

  List<DoubleDriverPair> findBySingleDriverAllowedIsTrueAndIsActiveIsTrue();

  List<DoubleDriverPair> findByVehicleTypeAndIsActiveIsTrue(String vehicleType);

  /**
   * All five route values must match, and the result is a list because several active pairs can
   * share one route.
   */
  List<DoubleDriverPair> findByVehicleTypeAndSourceNodeIdAndSourceNodeTypeAndDestinationNodeIdAndDestinationNodeTypeAndIsActiveIsTrue(String vehicleType, Long sourceNodeId, NodeType sourceNodeType, Long destinationNodeId, NodeType destinationNodeType);

}
