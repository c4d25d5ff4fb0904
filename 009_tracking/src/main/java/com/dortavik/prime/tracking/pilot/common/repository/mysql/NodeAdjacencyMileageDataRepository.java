/*
 * Spring Data repository for NodeAdjacencyMileageData scoped by vehicle type and usually commodity
 * nature. Within that scope it reads rows by a list of hash keys, by an exact start and end node,
 * or as rows whose start node id is null.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeAdjacencyMileageData;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NodeAdjacencyMileageDataRepository extends JpaRepository<NodeAdjacencyMileageData, Long> {

  List<NodeAdjacencyMileageData> findByVehicleTypeAndCommodityNatureAndHashKeyIn(String vehicleType, CommodityNature commodityNature, List<String> hashKeys);

  /**
   * Matches only rows with no start node id for this vehicle type and commodity nature, so
   * node-specific rows are excluded.
   */
  List<NodeAdjacencyMileageData> findByVehicleTypeAndCommodityNatureAndStartNodeIdIsNull(String vehicleType, CommodityNature commodityNature);

  List<NodeAdjacencyMileageData> findByVehicleTypeAndCommodityNatureAndStartNodeTypeAndStartNodeIdAndEndNodeTypeAndEndNodeId(String vehicleType, CommodityNature commodityNature, NodeType startNodeType, Long startNodeId, NodeType endNodeType, Long endNodeId);

  /**
   * Differs from the finder two lines up by also requiring a null commodity nature, so rows that
   * carry any commodity nature are excluded.
   */
  List<NodeAdjacencyMileageData> findByVehicleTypeAndCommodityNatureIsNullAndStartNodeIdIsNull(String vehicleType);

}
