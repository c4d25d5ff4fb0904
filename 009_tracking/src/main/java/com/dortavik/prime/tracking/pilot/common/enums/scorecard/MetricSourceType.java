/*
 * Two sources a metric can come from: PSE or HUB.
 */
package com.dortavik.prime.tracking.pilot.common.enums.scorecard;

public enum MetricSourceType {
  PSE,
  HUB,
}
