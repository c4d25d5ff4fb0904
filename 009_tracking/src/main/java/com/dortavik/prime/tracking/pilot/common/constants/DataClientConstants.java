package com.dortavik.prime.tracking.pilot.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Sources of activity triggers (node in/out) that are taken for a pilot: vehicle GPS ("DORTAVIK")
 * and the pilot app for primary pilots, only the pilot app for relay pilots.
 */
public final class DataClientConstants {

  public static final List<String> PRIMARY_PILOT_SENSOR_CLIENT_LIST = Collections
      .unmodifiableList(Arrays.asList("DORTAVIK", "PILOT_APP"));

  public static final List<String> SECONDARY_PILOT_SENSORS_CLIENT_LIST = Collections
      .unmodifiableList(Collections.singletonList("PILOT_APP"));

  private DataClientConstants() {
  }
}
