package com.dortavik.prime.tracking.pilot.common.service.incentive.impl;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.incentive.IncentiveNodeRate;
import com.dortavik.prime.tracking.pilot.common.model.mysql.incentive.SectionHardshipRate;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.incentive.IncentiveNodeRateRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.incentive.SectionHardshipRateRepository;
import com.dortavik.prime.tracking.pilot.common.service.incentive.IncentiveRateService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the rates of incentive_node_master and section_hardship_rate. A node rate is in force from
 * its activation up to (not including) its expiry; a null expiry never ends. A row without a pilot,
 * onboarding type or node applies to every pilot, type or node. Among the rows in force the most
 * specific wins: pilot first, then node, then onboarding type, then the latest activation.
 * The minimum duty cycle is kept in hours, as the payout computations compare it with hours.
 */
@Service
public class IncentiveRateServiceImpl implements IncentiveRateService {

  @Autowired
  private IncentiveNodeRateRepository incentiveNodeRateRepository;

  @Autowired
  private SectionHardshipRateRepository sectionHardshipRateRepository;

  @Override
  public IncentiveNodeRate getIncentiveNodeRate(IncentiveType incentiveType,
      IncentiveSubType incentiveSubType, NodeDto node, OnBoardingType onBoardingType,
      DateTime timestamp, Long pilotId) {
    return getRateInForce(incentiveType, incentiveSubType, Collections.singletonList(node),
        onBoardingType, timestamp, pilotId);
  }

  @Override
  public Float getBaseRate(IncentiveType incentiveType, NodeDto homeNode,
      OnBoardingType onBoardingType, Long pilotId, DateTime timestamp) {
    IncentiveNodeRate rate = getIncentiveNodeRate(incentiveType, IncentiveSubType.BASE_RATE,
        homeNode, onBoardingType, timestamp, pilotId);
    return rate != null ? rate.getRate() : null;
  }

  @Override
  public String getBaseRateExpression(IncentiveType incentiveType, NodeDto homeNode,
      OnBoardingType onBoardingType, Long pilotId, DateTime timestamp) {
    IncentiveNodeRate rate = getIncentiveNodeRate(incentiveType, IncentiveSubType.BASE_RATE,
        homeNode, onBoardingType, timestamp, pilotId);
    return rate != null ? rate.getExpression() : null;
  }

  @Override
  public Float getMaxValue(IncentiveType incentiveType, NodeDto homeNode,
      OnBoardingType onBoardingType, Long pilotId, DateTime timestamp) {
    IncentiveNodeRate rate = getIncentiveNodeRate(incentiveType, IncentiveSubType.MAX_VALUE,
        homeNode, onBoardingType, timestamp, pilotId);
    return rate != null ? rate.getRate() : null;
  }

  @Override
  public Double getMinDistance(IncentiveType incentiveType, NodeDto homeNode,
      OnBoardingType onBoardingType, Long pilotId, DateTime timestamp) {
    IncentiveNodeRate rate = getIncentiveNodeRate(incentiveType, IncentiveSubType.MIN_DIST,
        homeNode, onBoardingType, timestamp, pilotId);
    return rate != null && rate.getRate() != null ? rate.getRate().doubleValue() : null;
  }

  @Override
  public Long getMinDutyCycle(IncentiveType incentiveType, NodeDto homeNode,
      OnBoardingType onBoardingType, Long pilotId, DateTime timestamp) {
    IncentiveNodeRate rate = getIncentiveNodeRate(incentiveType, IncentiveSubType.MIN_CYCLE,
        homeNode, onBoardingType, timestamp, pilotId);
    return rate != null && rate.getRate() != null ? rate.getRate().longValue() : null;
  }

  /**
   * A rate set at the start node wins over one at the end node, and both over the default. A
   * section without any rate gets 0, which the payout computations read as not qualifying.
   */
  @Override
  public Float getRate(IncentiveType incentiveType, IncentiveSubType incentiveSubType,
      NodeDto startNode, NodeDto endNode, OnBoardingType onBoardingType, Long pilotId,
      DateTime timestamp) {
    IncentiveNodeRate rate = getRateInForce(incentiveType, incentiveSubType,
        Arrays.asList(startNode, endNode), onBoardingType, timestamp, pilotId);
    return rate != null && rate.getRate() != null ? rate.getRate() : 0F;
  }

  @Override
  public SectionHardshipRate getHardshipSections(NodeDto startNode, NodeDto endNode,
      IncentiveType incentiveType, IncentiveSubType incentiveSubType) {
    return sectionHardshipRateRepository
        .findTopByStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndIncentiveTypeAndIncentiveSubTypeAndIsActiveTrueOrderByIdDesc(
            startNode.getNodeId(), startNode.getNodeType(), endNode.getNodeId(),
            endNode.getNodeType(), incentiveType, incentiveSubType);
  }

  /**
   * A section counts from the time its row was added, so a trip completed before that is not on a
   * hardship section.
   */
  @Override
  public boolean isValidSection(NodeDto startNode, NodeDto endNode, IncentiveType incentiveType,
      IncentiveSubType incentiveSubType, DateTime timestamp) {
    SectionHardshipRate section = getHardshipSections(startNode, endNode, incentiveType,
        incentiveSubType);
    return section != null && !section.getCreatedTimestamp().isAfter(timestamp);
  }

  private IncentiveNodeRate getRateInForce(IncentiveType incentiveType,
      IncentiveSubType incentiveSubType, List<NodeDto> nodes, OnBoardingType onBoardingType,
      DateTime timestamp, Long pilotId) {
    return incentiveNodeRateRepository
        .findByIncentiveTypeAndIncentiveSubTypeAndActivationTimestampLessThanEqualAndIsActiveTrue(
            incentiveType, incentiveSubType, timestamp)
        .stream()
        .filter(x -> x.getExpiryTimestamp() == null || x.getExpiryTimestamp().isAfter(timestamp))
        .filter(x -> x.getPilotId() == null || x.getPilotId().equals(pilotId))
        .filter(x -> x.getOnBoardingType() == null || x.getOnBoardingType() == onBoardingType)
        .filter(x -> nodeRank(x, nodes) >= 0)
        .min(Comparator.comparing((IncentiveNodeRate x) -> x.getPilotId() == null)
            .thenComparing(x -> nodeRank(x, nodes))
            .thenComparing(x -> x.getOnBoardingType() == null)
            .thenComparing(IncentiveNodeRate::getActivationTimestamp, Comparator.reverseOrder()))
        .orElse(null);
  }

  /**
   * The position of the rate's node among the nodes asked for; a rate without a node comes after
   * all of them, and a rate set at another node gives -1.
   */
  private int nodeRank(IncentiveNodeRate rate, List<NodeDto> nodes) {
    if (rate.getNodeId() == null) {
      return nodes.size();
    }
    for (int i = 0; i < nodes.size(); i++) {
      if (rate.getNodeId().equals(nodes.get(i).getNodeId())
          && Objects.equals(rate.getNodeType(), nodes.get(i).getNodeType())) {
        return i;
      }
    }
    return -1;
  }
}
