package com.dortavik.prime.tracking.vehicle.common.enums;

/**
 * Persisted by name in toll_validity_target_type, so renaming a constant breaks stored rows.
 */
public enum TollValidityTargetType {
  STATE, // can be used to define per state toll validity
  CITY, // can be used to define per city/transit-hub toll validity
  HUB2HUBPATH, //can be used to define hub-to-hub-paths to some specific thing in between
  UNKNOWN
}
