/*
 * Rates a reported mileage on a scale from 0.5 to 5 against historical mileage buckets stored per
 * vehicle type, and also returns the stored mileage value for the same lookup. Both public methods
 * share one fallback lookup. It tries rows for the exact start and end section first, then rows
 * for the vehicle type and commodity nature with no start node, then rows for the vehicle type
 * alone with neither commodity nature nor start node. At each level the first row returned wins.
 * The rating is the share of bucket values at or below the mileage, scaled to five.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeAdjacencyMileageData;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.NodeAdjacencyMileageDataRepository;
import com.dortavik.prime.tracking.pilot.common.service.NodeAdjacencyMileageDataService;
import com.dortavik.prime.tracking.pilot.common.util.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class NodeAdjacencyMileageDataServiceImpl implements NodeAdjacencyMileageDataService {

  private static final Logger log =
      LoggerFactory.getLogger(NodeAdjacencyMileageDataServiceImpl.class);

  @Autowired private NodeAdjacencyMileageDataRepository nodeAdjacencyMileageDataRepository;
  /**
   * Returned when no rating can be computed: missing or non-positive mileage, no stored row at any
   * fallback level, or any exception during lookup or parsing.
   */
  private static final Double DEFAULT_MILEAGE_RATING = 3d;
  /**
   * Floor applied after rounding, so no computed rating falls below 0.5; a mileage below every
   * bucket value scores 0 before this floor.
   */
  private static final Double MINIMUM_MILEAGE_RATING = 0.5;

  @Override
  public Double getMileageRating(
      final String vehicleType,
      final CommodityNature commodityNature,
      final NodeType startNodeType,
      final Long startNodeId,
      final NodeType endNodeType,
      final Long endNodeId,
      final Double mileage) {

    Double mileageRating = DEFAULT_MILEAGE_RATING;

    // Null, zero or negative mileage skips the lookup entirely and keeps the default 3.
    if (null != mileage && mileage > 0d) {
      try {
        log.info(
            "Query params {} {} {} {} {} {} {}",
            vehicleType,
            commodityNature,
            startNodeType,
            startNodeId,
            endNodeType,
            endNodeId,
            mileage);
        NodeAdjacencyMileageData nodeAdjacencyMileageData =
            getNodeAdjacencyMileageData(
                vehicleType,
                commodityNature,
                startNodeType,
                startNodeId,
                endNodeType,
                endNodeId);
        if (null != nodeAdjacencyMileageData) {
          mileageRating =
              getMileageRatingFromHistoricalData(nodeAdjacencyMileageData, mileage);
        }
      } catch (Exception ex) {
        // Failures, such as a bucket entry that is not a number, are logged and swallowed, so the
        // caller still gets the default 3.
        log.error("Error while getting mileage {}", ex);
      }
    }

    return mileageRating;
  }

  @Override
  public Double getMileageValue(
      final String vehicleType,
      final CommodityNature commodityNature,
      final NodeType startNodeType,
      final Long startNodeId,
      final NodeType endNodeType,
      final Long endNodeId) {

    // Unlike the rating, this has no mileage guard and no try/catch, so repository errors reach
    // the caller; 0 comes back only when no row is found at any fallback level.
    Double mileageValue = 0d;
    NodeAdjacencyMileageData nodeAdjacencyMileageData =
        getNodeAdjacencyMileageData(
            vehicleType, commodityNature, startNodeType, startNodeId, endNodeType, endNodeId);

    if (null != nodeAdjacencyMileageData) {
      mileageValue = nodeAdjacencyMileageData.getMileageValue();
    }

    return mileageValue;
  }

  private NodeAdjacencyMileageData getNodeAdjacencyMileageData(
      String vehicleType,
      CommodityNature commodityNature,
      NodeType startNodeType,
      Long startNodeId,
      NodeType endNodeType,
      Long endNodeId) {

    // The exact-section match is tried first; the broader levels are consulted only when it finds
    // nothing.
    NodeAdjacencyMileageData nodeAdjacencyMileageData =
        getByVehicleTypeAndCommodityNatureAndSection(
            vehicleType, commodityNature, startNodeType, startNodeId, endNodeType, endNodeId);
    if (null == nodeAdjacencyMileageData) {
      nodeAdjacencyMileageData = getNodeAdjacencyMileageData(vehicleType, commodityNature);
    }
    return nodeAdjacencyMileageData;
  }

  private NodeAdjacencyMileageData getNodeAdjacencyMileageData(
      String vehicleType, CommodityNature commodityNature) {

    NodeAdjacencyMileageData nodeAdjacencyMileageData =
        getByVehicleTypeAndCommodityNature(vehicleType, commodityNature);
    // Vehicle-type-only rows are the last resort; null here means the vehicle type has no data at
    // any level.
    if (null == nodeAdjacencyMileageData) {
      nodeAdjacencyMileageData = getByVehicleType(vehicleType);
    }
    return nodeAdjacencyMileageData;
  }

  private NodeAdjacencyMileageData getByVehicleTypeAndCommodityNatureAndSection(
      String vehicleType,
      CommodityNature commodityNature,
      NodeType startNodeType,
      Long startNodeId,
      NodeType endNodeType,
      Long endNodeId) {
    List<NodeAdjacencyMileageData> nodeAdjacencyMileageDataList =
        nodeAdjacencyMileageDataRepository
            .findByVehicleTypeAndCommodityNatureAndStartNodeTypeAndStartNodeIdAndEndNodeTypeAndEndNodeId(
                vehicleType, commodityNature, startNodeType, startNodeId, endNodeType, endNodeId);
    return getNodeAdjacencyMileageData(nodeAdjacencyMileageDataList);
  }

  private Map<String, NodeAdjacencyMileageData> getByHashAndVehicleTypeAndCommodityNature(
      String vehicleType, CommodityNature commodityNature, List<String> hashKeys) {
    List<NodeAdjacencyMileageData> nodeAdjacencyMileageDataList =
        nodeAdjacencyMileageDataRepository.findByVehicleTypeAndCommodityNatureAndHashKeyIn(
            vehicleType, commodityNature, hashKeys);

    //removing different mileage categories for a given section
    final HashMap<String, NodeAdjacencyMileageData> mileageData = new HashMap<>();
    // For each hash key the first row in repository order is kept and later rows with the same key
    // are ignored, so the map holds one row per key.
    nodeAdjacencyMileageDataList.forEach(
        mileage -> {
          if (mileageData.get(mileage.getHashKey()) == null) {
            mileageData.put(mileage.getHashKey(), mileage);
          }
        });
    return mileageData;
  }

  private NodeAdjacencyMileageData getByVehicleTypeAndCommodityNature(
      String vehicleType, CommodityNature commodityNature) {
    List<NodeAdjacencyMileageData> nodeAdjacencyMileageDataList =
        nodeAdjacencyMileageDataRepository.findByVehicleTypeAndCommodityNatureAndStartNodeIdIsNull(
            vehicleType, commodityNature);
    return getNodeAdjacencyMileageData(nodeAdjacencyMileageDataList);
  }

  private NodeAdjacencyMileageData getByVehicleType(String vehicleType) {
    List<NodeAdjacencyMileageData> nodeAdjacencyMileageDataList =
        nodeAdjacencyMileageDataRepository
            .findByVehicleTypeAndCommodityNatureIsNullAndStartNodeIdIsNull(vehicleType);

    return getNodeAdjacencyMileageData(nodeAdjacencyMileageDataList);
  }

  private NodeAdjacencyMileageData getNodeAdjacencyMileageData(
      List<NodeAdjacencyMileageData> nodeAdjacencyMileageDataList) {
    NodeAdjacencyMileageData nodeAdjacencyMileageData = null;
    if (!CollectionUtils.isEmpty(nodeAdjacencyMileageDataList)) {
      // A null or empty list gives null; with several rows only the first is used, so the
      // repository's ordering decides which row applies.
      nodeAdjacencyMileageData = nodeAdjacencyMileageDataList.get(0);
    }
    return nodeAdjacencyMileageData;
  }

  private Double getMileageRatingFromHistoricalData(
          NodeAdjacencyMileageData nodeAdjacencyMileageData, Double mileage) {

    log.info("Node Adj mileage data {}", nodeAdjacencyMileageData.toString());
    // The bucket string is comma separated; blank entries, such as those left by a trailing comma,
    // are skipped, and the rest are trimmed and parsed as doubles.
    String[] bucketValues = nodeAdjacencyMileageData.getMileageBucket().split(",");
    List<Double> bucketList = new ArrayList<>();
    for (String bucketValue : bucketValues) {
      if (!bucketValue.trim().isEmpty()) {
        bucketList.add(Double.valueOf(bucketValue.trim()));
      }
    }

    // Sorting lets the scan below work on buckets stored in any order.
    bucketList.sort(Double::compareTo);
    log.info("Resultant string {}", bucketList.toString());

    // i ends as the number of bucket values less than or equal to the mileage, because the loop
    // stops at the first value strictly greater. Example: with buckets 10,20,30,40, a mileage of
    // 25 stops at 30 with i = 2; a mileage of 20 also gives i = 2, since equal values are passed;
    // a mileage of 45 runs through and gives i = 4.
    int i = 0;
    while (i < bucketList.size()) {
      Double currentMileage = bucketList.get(i);
      if (mileage < currentMileage) {
        log.info("Mileage values {} {} ", currentMileage, mileage);
        break;
      }
      i++;
    }

    // Scales the position to five: i = 2 of 4 buckets gives 2 * 5.0 / 4 = 2.5, and i = 4 gives
    // 5.0.
    Double mileageRating = (i * 5.0) / bucketList.size();

    log.info("Mileage rating {} {} {}", i, bucketList.size(), mileageRating);

    mileageRating = MathUtil.getTwoDecimalRoundOffValue(mileageRating);
    mileageRating = Math.max(mileageRating, MINIMUM_MILEAGE_RATING);

    return mileageRating;
  }
}
