/*
 * Checks how the rate service picks one rate from all rates of a type and subtype active at a
 * given time. The repository mock returns six rates that differ in node, onboarding type, pilot
 * and expiry. Each assertion asks for a combination whose expected winner shows which kind of
 * match is preferred.
 */
package com.dortavik.prime.tracking.pilot.common.service.incentive.impl;

import static com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType.BASE_RATE;
import static com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType.TRIP_SD;
import static com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType.MILEAGE;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.when;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.incentive.IncentiveNodeRate;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.incentive.IncentiveNodeRateRepository;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Which of the node rates active at a time is in force for a pilot, node and onboarding type.
 */
@RunWith(MockitoJUnitRunner.class)
public class IncentiveRateServiceImplTest {

  @Mock
  private IncentiveNodeRateRepository incentiveNodeRateRepository;

  @InjectMocks
  private IncentiveRateServiceImpl service;

  private final DateTime now = new DateTime(2024, 2, 10, 12, 0);
  private final NodeDto home = new NodeDto(5L, NodeType.PITSTOP);
  private final NodeDto other = new NodeDto(6L, NodeType.PITSTOP);

  @Test
  public void theMostSpecificRateInForceIsUsed() {
    when(incentiveNodeRateRepository
        .findByIncentiveTypeAndIncentiveSubTypeAndActivationTimestampLessThanEqualAndIsActiveTrue(MILEAGE, BASE_RATE, now))
        .thenReturn(Arrays.asList(
            rate(null, null, null, null, 1f),
            rate(5L, OnBoardingType.REGULAR, null, null, 2f),
            rate(5L, null, null, null, 3f),
            rate(5L, null, 7L, now, 4f),
            rate(null, null, 8L, null, 6f),
            rate(6L, null, null, null, 5f)));

    // For pilot 7 on node 5 as REGULAR the test expects 2. It does not expect the pilot-7 rate of
    // 4, whose expiry equals the query time, nor the looser node-only rate of 3.
    assertEquals(2f, service.getBaseRate(MILEAGE, home, OnBoardingType.REGULAR, 7L, now), 0);
    // As TEMP the REGULAR rate no longer matches, so the node-only rate of 3 is expected.
    assertEquals(3f, service.getBaseRate(MILEAGE, home, OnBoardingType.TEMP, 7L, now), 0);
    // Node 9 has no rate of its own, so the one rate with no node, type or pilot, 1, is expected.
    assertEquals(1f, service.getBaseRate(MILEAGE, new NodeDto(9L, NodeType.PITSTOP), OnBoardingType.REGULAR, 7L, now), 0);
    // Pilot 8's rate of 6 names no node, yet it is expected over node 5's REGULAR rate.
    assertEquals(6f, service.getBaseRate(MILEAGE, home, OnBoardingType.REGULAR, 8L, now), 0);
    // a section takes its start node's rate before its end node's, and 0 without any rate
    assertEquals(5f, service.getRate(MILEAGE, BASE_RATE, other, home, OnBoardingType.TEMP, 7L, now), 0);
    // Only BASE_RATE rates are stubbed, so for TRIP_SD the mock returns Mockito's default empty
    // list and the expected rate is 0.
    assertEquals(0f, service.getRate(MILEAGE, TRIP_SD, other, home, OnBoardingType.TEMP, 7L, now), 0);
  }

  /**
   * The node type is set only when a node id is given. Activation one day before now makes every
   * rate active at the query time.
   */
  private IncentiveNodeRate rate(Long nodeId, OnBoardingType onBoardingType, Long pilotId, DateTime expiry, float value) {
    return IncentiveNodeRate.builder().nodeId(nodeId).nodeType(nodeId != null ? NodeType.PITSTOP : null)
        .onBoardingType(onBoardingType).pilotId(pilotId).activationTimestamp(now.minusDays(1))
        .expiryTimestamp(expiry).rate(value).build();
  }
}
