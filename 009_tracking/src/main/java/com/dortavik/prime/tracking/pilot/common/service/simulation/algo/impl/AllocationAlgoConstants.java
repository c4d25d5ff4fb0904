/*
 * Holds a shared reference timestamp, computed once when the class loads.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.algo.impl;

import org.joda.time.DateTime;

public class AllocationAlgoConstants {

  /**
   * 3600000 / 2 is 1800000 ms, so the value is thirty minutes before class-load time and does not
   * move afterwards.
   */
  public static long referenceTime = DateTime.now().getMillis() - 3600000 / 2;

}
