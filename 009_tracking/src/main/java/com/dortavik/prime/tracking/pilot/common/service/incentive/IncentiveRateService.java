/*
 * Declares lookups of the incentive rates in force for a pilot at a given time. In
 * IncentiveRateServiceImpl, getIncentiveNodeRate and getRate pick the most specific active node
 * rate. The base-rate, max-value, min-distance and min-duty-cycle getters each read one sub type
 * of that rate, and the hardship methods read section rows instead.
 */
package com.dortavik.prime.tracking.pilot.common.service.incentive;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.incentive.IncentiveNodeRate;
import com.dortavik.prime.tracking.pilot.common.model.mysql.incentive.SectionHardshipRate;

import org.joda.time.DateTime;

/**
 * Incentive rates in force at a node (incentive_node_master) and on sections.
 */
public interface IncentiveRateService {

  /**
   * Takes the timestamp before pilotId, the reverse of the getters below; null when no rate is in
   * force.
   */
  IncentiveNodeRate getIncentiveNodeRate(IncentiveType incentiveType,
      IncentiveSubType incentiveSubType, NodeDto node, OnBoardingType onBoardingType,
      DateTime timestamp, Long pilotId);

  Float getBaseRate(IncentiveType incentiveType, NodeDto homeNode, OnBoardingType onBoardingType,
      Long pilotId, DateTime timestamp);

  String getBaseRateExpression(IncentiveType incentiveType, NodeDto homeNode,
      OnBoardingType onBoardingType, Long pilotId, DateTime timestamp);

  Float getMaxValue(IncentiveType incentiveType, NodeDto homeNode, OnBoardingType onBoardingType,
      Long pilotId, DateTime timestamp);

  Double getMinDistance(IncentiveType incentiveType, NodeDto homeNode,
      OnBoardingType onBoardingType, Long pilotId, DateTime timestamp);

  /**
   * The implementation truncates the rate to a whole number.
   */
  Long getMinDutyCycle(IncentiveType incentiveType, NodeDto homeNode,
      OnBoardingType onBoardingType, Long pilotId, DateTime timestamp);

  /**
   * Gives 0, not null, when no rate is found.
   */
  Float getRate(IncentiveType incentiveType, IncentiveSubType incentiveSubType, NodeDto startNode,
      NodeDto endNode, OnBoardingType onBoardingType, Long pilotId, DateTime timestamp);

  /**
   * Takes no timestamp: returns the newest active row for the section, or null.
   */
  SectionHardshipRate getHardshipSections(NodeDto startNode, NodeDto endNode,
      IncentiveType incentiveType, IncentiveSubType incentiveSubType);

  /**
   * False without a row, or when the row was created after the timestamp.
   */
  boolean isValidSection(NodeDto startNode, NodeDto endNode, IncentiveType incentiveType,
      IncentiveSubType incentiveSubType, DateTime timestamp);
}
