/*
 * Keeps one average-mileage record per pilot and vehicle type, and answers mileage queries for a
 * pilot on a trip section. Writes start from the public update methods. Each pilot is crossed with
 * every vehicle type; when no pilot id is given, every pilot with an app user property is used.
 * The average comes from trip history, and the active record is then updated, or a new one is
 * built and saved. Reads try three stored levels, from most to least specific, and fall back to
 * node-adjacency mileage when none matches.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotMileageData;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppUserProperty;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotMileageDataRepository;
import com.dortavik.prime.tracking.pilot.common.service.NodeAdjacencyMileageDataService;
import com.dortavik.prime.tracking.pilot.common.service.PilotMileageDataService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTypeService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotMileageDataServiceImpl implements PilotMileageDataService {

  private static final Logger log = LoggerFactory.getLogger(PilotMileageDataServiceImpl.class);


  @Autowired
  private PilotMileageDataRepository pilotMileageDataRepository;

  @Autowired
  private PilotTripHistoryService pilotTripHistoryService;

  @Autowired
  private PilotAppUserPropertyService pilotAppUserPropertyService;

  @Autowired
  private NodeAdjacencyMileageDataService nodeAdjacencyMileageDataService;

  @Autowired
  private VehicleTypeService vehicleTypeService;

  @Override
  public void updatePilotMileageData(Long pilotId) {
    List<Long> pilotIdList = new ArrayList<>();
    // A null id means a refresh of every pilot that has an app user property, collected by user
    // id; otherwise only the given pilot is refreshed.
    if (null == pilotId) {
      List<PilotAppUserProperty> allPilotAppUserProperty = pilotAppUserPropertyService
          .getAllPilotAppUserProperty();
      for (PilotAppUserProperty pilotAppUserProperty : allPilotAppUserProperty) {
        pilotIdList.add(pilotAppUserProperty.getUserId());
      }
    } else {
      pilotIdList.add(pilotId);
    }
    updatePilotMileageData(pilotIdList);
  }

  private void updatePilotMileageData(List<Long> pilotIdList) {
    pilotIdList.forEach(pilotId -> {
      //Fetch all existing vehicle types.
      List<String> vehicleTypeList = vehicleTypeService.getAllVehicleTypes();
      // Every pilot and vehicle type pair is recomputed, so 3 pilots and 4 vehicle types mean 12
      // trip-history averages and up to 12 saves.
      vehicleTypeList.forEach(vehicleType -> updatePilotMileageData(pilotId, vehicleType));
    });
  }

  /**
   * Only the active record for the pair is looked up; this is the record the save path updates in
   * place.
   */
  private PilotMileageData getPilotMileageData(Long pilotId, String vehicleType) {
    return pilotMileageDataRepository
        .findByPilotIdAndVehicleTypeAndIsActiveTrue(pilotId, vehicleType);
  }

  @Override
  public PilotMileageData updatePilotMileageData(Long pilotId, String vehicleType) {
    Double averageMileage = pilotTripHistoryService
        .getPilotAverageMileage(pilotId, vehicleType);
    log.info("pilot {} avg mileage {} ", pilotId, averageMileage);
    // A null average leaves the stored data untouched; savePilotMileageData then returns the
    // existing active record, or null.
    PilotMileageData pilotMileageData = savePilotMileageData(pilotId,
        vehicleType, averageMileage);
    return pilotMileageData;
  }

  /**
   * Returns the pilot's stored average when any of the three levels has a record. Otherwise it
   * returns the node-adjacency mileage for the vehicle type, commodity nature and nodes. A stored
   * record whose average is null yields null rather than the fallback.
   */
  @Override
  public Double getPilotAvgMileage(Long pilotId, String vehicleType,
      CommodityNature commodityNature,
      NodeType startNodeType, Long startNodeId, NodeType endNodeType,
      Long endNodeId) {
    // Any exception in the lookups is only logged, and this 0 is returned, because the assignment
    // below never completes.
    Double mileageValue = 0D;
    try {
      log.info("Query params {} {} {} {} {} {} {} ", pilotId, vehicleType, commodityNature,
          startNodeType, startNodeId, endNodeType, endNodeId);
      PilotMileageData pilotMileageData = getPilotMileageData(pilotId, vehicleType,
          commodityNature,
          startNodeType, startNodeId, endNodeType, endNodeId);
      if (null == pilotMileageData) {
        log.info("Mileage data is null");
        mileageValue = nodeAdjacencyMileageDataService
            .getMileageValue(vehicleType, commodityNature, startNodeType, startNodeId, endNodeType,
                endNodeId);
      } else {
        log.info("pilot milage {}", pilotMileageData.toString());
        mileageValue = pilotMileageData.getAvgMileage();
      }
    } catch (Exception ex) {
      log.error("Error while getting mileage {}", ex);
    }
    return mileageValue;
  }

  /**
   * Each broader level is queried only when the more specific one returned nothing, so a section
   * match wins even when a commodity-level or vehicle-level record also exists.
   */
  private PilotMileageData getPilotMileageData(Long pilotId, String vehicleType,
      CommodityNature commodityNature,
      NodeType startNodeType, Long startNodeId, NodeType endNodeType,
      Long endNodeId) {
    //First fetching from list at the vehicle type + source + destination + commodity nature
    PilotMileageData pilotMileageData = getByVehicleTypeAndCommodityNatureAndSection(pilotId,
        vehicleType, commodityNature, startNodeType, startNodeId, endNodeType, endNodeId);
    if (null == pilotMileageData) {
      //If not found, we search up to commodityNature + vehicle type level
      pilotMileageData = getByVehicleTypeAndCommodityNature(pilotId, vehicleType,
          commodityNature);
      if (null == pilotMileageData) {
        //If not found, we search up to vehicle type
        pilotMileageData = getByVehicleType(pilotId, vehicleType);
      }
    }
    return pilotMileageData;
  }

  private PilotMileageData getByVehicleTypeAndCommodityNatureAndSection(Long pilotId,
      String vehicleType, CommodityNature commodityNature, NodeType startNodeType, Long startNodeId,
      NodeType endNodeType, Long endNodeId) {
    List<PilotMileageData> pilotMileageDataList = pilotMileageDataRepository
        .findByPilotIdAndVehicleTypeAndCommodityNatureAndStartNodeTypeAndStartNodeIdAndEndNodeTypeAndEndNodeId(
            pilotId, vehicleType, commodityNature, startNodeType, startNodeId, endNodeType,
            endNodeId);
    return getPilotMileageData(pilotMileageDataList);
  }

  private PilotMileageData getByVehicleTypeAndCommodityNature(Long pilotId, String vehicleType,
      CommodityNature commodityNature) {
    List<PilotMileageData> pilotMileageDataList = pilotMileageDataRepository
        .findByPilotIdAndVehicleTypeAndCommodityNature(pilotId, vehicleType, commodityNature);
    return getPilotMileageData(pilotMileageDataList);
  }

  private PilotMileageData getByVehicleType(Long pilotId, String vehicleType) {
    List<PilotMileageData> pilotMileageDataList = pilotMileageDataRepository
        .findByPilotIdAndVehicleType(pilotId, vehicleType);
    return getPilotMileageData(pilotMileageDataList);
  }

  /**
   * Takes the first row in the order the repository returned. A null or empty list gives null,
   * which sends the caller on to the next, broader level.
   */
  private PilotMileageData getPilotMileageData(List<PilotMileageData> pilotMileageDataList) {
    PilotMileageData pilotMileageData = null;
    if (!CollectionUtils.isEmpty(pilotMileageDataList)) {
      pilotMileageData = pilotMileageDataList.get(0);
    }
    return pilotMileageData;
  }

  /**
   * With a null average nothing is saved. Otherwise the active record gets the new average, or a
   * new record holding only pilot id, vehicle type and average is built. That object is returned,
   * not the repository's save result.
   */
  private PilotMileageData savePilotMileageData(Long pilotId, String vehicleType,
      Double averageMileage) {
    PilotMileageData pilotMileageData = getPilotMileageData(pilotId, vehicleType);
    if (null != averageMileage) {
      if (null != pilotMileageData) {
        pilotMileageData.setAvgMileage(averageMileage);
      } else {
        pilotMileageData = constructPilotMileageData(pilotId, vehicleType, averageMileage);
      }
      savePilotMileageData(pilotMileageData);
    }
    return pilotMileageData;
  }

  private PilotMileageData constructPilotMileageData(Long pilotId, String vehicleType,
      Double averageMileage) {
    // Fields not set here keep the builder's defaults.
    return PilotMileageData.builder().pilotId(pilotId).vehicleType(vehicleType)
        .avgMileage(averageMileage).build();
  }

  private PilotMileageData savePilotMileageData(PilotMileageData pilotMileageData) {
    return pilotMileageDataRepository.save(pilotMileageData);
  }

}
