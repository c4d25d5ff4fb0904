package com.dortavik.prime.tracking.pilot.common.constants.scorecard;

import com.dortavik.prime.tracking.pilot.common.enums.scorecard.PitstopType;
import java.util.Collections;
import java.util.Map;

/**
 * Hub code to pitstop type. No hub codes are named anywhere in this tree, so the map is empty and
 * every hub takes the TPS weights (the callers' fallback for an unmapped hub).
 */
public class PitstopClassificationConstants {

  public static final Map<String, PitstopType> PITSTOP_TYPE_MAP = Collections.emptyMap();

  private PitstopClassificationConstants() {
  }
}
