/*
 * Node states; declaration order makes ordinal() give LEFT 1 and REACHED 2.
 */
package com.dortavik.prime.tracking.pilot.common.enums.node;

public enum NodeStatus {
  NOT_REACHED,
  LEFT,
  REACHED
}
