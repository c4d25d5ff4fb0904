/*
 * Three handover states: initiated, in conflict, or completed.
 */
package com.dortavik.prime.tracking.pilot.common.enums.handover;

public enum AssethandOverStatusV2 {
  INITIATED,
  CONFLICT,
  COMPLETED
}
