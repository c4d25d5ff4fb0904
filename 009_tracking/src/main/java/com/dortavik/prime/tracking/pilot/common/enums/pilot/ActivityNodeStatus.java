/*
 * Lists the three states a node can be in: reached, not reached, or left.
 */
package com.dortavik.prime.tracking.pilot.common.enums.pilot;

public enum ActivityNodeStatus {
  REACHED,
  NOT_REACHED,
  LEFT,
}
