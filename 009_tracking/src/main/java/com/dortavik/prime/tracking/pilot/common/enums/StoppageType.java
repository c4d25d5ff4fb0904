/*
 * Stoppage kinds: stopped at a toll or at a checkpost, with no fields.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum StoppageType {
  STOPPED_AT_TOLL,
  STOPPED_AT_CHECKPOST
}
