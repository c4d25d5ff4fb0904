/*
 * Two states for a handover blocked item: BLOCKED or RESOLVED.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot.handover;

public enum HandoverBlockedItemStatus {
  BLOCKED,
  RESOLVED
}
