/*
 * Names of three handover items, plain constants with no data.
 */
package com.dortavik.prime.tracking.pilot.common.enums.handover;

public enum HandoverBlockedItemName {
  VERIFY_TYRE_TICKET, VERIFY_TOOLS, MISSED_ASSET
}
