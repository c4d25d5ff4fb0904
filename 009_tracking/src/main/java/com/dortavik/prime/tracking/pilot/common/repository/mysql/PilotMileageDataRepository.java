/*
 * Spring Data JPA repository that reads pilot mileage rows. Its queries are derived from the
 * method names and narrow by pilot and vehicle type, optionally adding commodity nature, the start
 * and end route nodes, or the active flag.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotMileageData;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PilotMileageDataRepository extends JpaRepository<PilotMileageData, Long> {

  List<PilotMileageData> findByPilotIdAndVehicleTypeAndCommodityNatureAndStartNodeTypeAndStartNodeIdAndEndNodeTypeAndEndNodeId(Long pilotId, String vehicleType, CommodityNature commodityNature, NodeType startNodeType, Long startNodeId, NodeType endNodeType, Long endNodeId);

  List<PilotMileageData> findByPilotIdAndVehicleTypeAndCommodityNature(Long pilotId, String vehicleType, CommodityNature commodityNature);

  /**
   * Single-row lookup: returns null when the pilot has no active row for the vehicle type, and
   * Spring Data raises an error when more than one row is active.
   */
  PilotMileageData findByPilotIdAndVehicleTypeAndIsActiveTrue(Long pilotId, String vehicleType);

  List<PilotMileageData> findByPilotIdAndVehicleType(Long pilotId, String vehicleType);

}
