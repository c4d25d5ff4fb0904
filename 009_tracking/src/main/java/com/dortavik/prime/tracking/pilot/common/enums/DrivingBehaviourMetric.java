/*
 * A driving-behaviour figure is either a percentage or a count.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum DrivingBehaviourMetric {
  PERCENTAGE,
  COUNT
}
