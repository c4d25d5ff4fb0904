/*
 * Sort keys ETA and ETD; ordinal follows declaration, so ETA is 0.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum SortParameter {
  ETA,
  ETD
}
