package com.dortavik.prime.tracking.pilot.common.algorithm;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The virtual distance a wait at a client warehouse earns on a trip's credit points.
 */
public class PointsAlgorithmTest {

  private static final long HOUR = TimeUnit.HOURS.toMillis(1);

  /** After 13 hours of driving, 12 hours of a 20-hour wait go at beta 0.05, then 8 at alpha 0.75. */
  @Test
  public void longWaitAfterALongDriveEarnsAlphaAfterTheBetaHours() {
    assertEquals(330.0, PointsAlgorithm.calculatePoints(20 * HOUR, 13 * HOUR,
        PointsCoefficient.getAlphas(), PointsCoefficient.getBetas(), 1L), 1e-9);
  }

  /** Four 24-hour waits fill every tier; the fifth goes whole to the last alpha tier at 0.25. */
  @Test
  public void waitBeyondAllTiersEarnsAtTheLastTier() {
    List<PointsCoefficient> alpha = PointsCoefficient.getAlphas();
    List<PointsCoefficient> beta = PointsCoefficient.getBetas();
    for (int i = 0; i < 4; i++) {
      PointsAlgorithm.calculatePoints(24 * HOUR, 0L, alpha, beta, 2L);
    }
    assertEquals(300.0, PointsAlgorithm.calculatePoints(24 * HOUR, 0L, alpha, beta, 2L), 1e-9);
  }
}
