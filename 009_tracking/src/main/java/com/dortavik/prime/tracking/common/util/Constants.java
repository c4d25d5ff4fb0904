/*
 * Mirrors five pilot.common constants under the tracking.common package so callers there need no
 * cross-package import; each field is assigned once when this class initializes, which first
 * initializes the pilot class it reads from.
 */
package com.dortavik.prime.tracking.common.util;

/**
 * Shared values of tracking.common; each is the one of pilot.common.
 */
public final class Constants {

  public static final Long SYSTEM_USER =
      com.dortavik.prime.tracking.pilot.common.util.Constants.SYSTEM_USER;

  /**
   * Holds the same list reference as the pilot field, not a copy, so both names refer to one list.
   */
  public static final java.util.List<String> POD_LOCATIONS =
      com.dortavik.prime.tracking.pilot.common.util.Constants.POD_LOCATIONS;

  public static final Double MAXIMUM_DISTANCE_MOVED_IN_METRES_AFTER_VEHICLE_CLOSED_BUFFER =
      com.dortavik.prime.tracking.pilot.common.util.Constants.MAXIMUM_DISTANCE_MOVED_IN_METRES_AFTER_VEHICLE_CLOSED_BUFFER;

  public static final Double ROUTE_CLOSENESS_THRESHOLD_IN_METERS =
      com.dortavik.prime.tracking.pilot.common.util.Constants.ROUTE_CLOSENESS_THRESHOLD_IN_METERS;

  public static final Double VEHICLE_SECTION_UPDATE_THRESHOLD =
      com.dortavik.prime.tracking.pilot.common.util.Constants.VEHICLE_SECTION_UPDATE_THRESHOLD;

  /**
   * Private so this holder of constants is never instantiated.
   */
  private Constants() {
  }
}
