package com.dortavik.prime.tracking.pilot.common.constants.scorecard;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Performance slabs per scorecard metric, read by PseScorecardUtilityService.getPerformanceBand:
 * ascending lists (higher is better) give LOW up to the 2nd value, MEDIUM up to the 3rd, HIGH
 * above; descending lists (lower is better) give LOW from the 1st value, MEDIUM from the 2nd, HIGH
 * below. Units follow each metric's display (%, minutes, hours, km). The slab values are not
 * stated anywhere in this tree; they were chosen when the class was rebuilt.
 */
public class MetricsConstants {

  public static final List<Double> PSWT_COMPLIANCE = slabs(0.0, 60.0, 80.0, 100.0);
  public static final List<Double> AVERAGE_PSWT = slabs(60.0, 30.0, 0.0);
  public static final List<Double> PLACEMENT_ASSURANCE = slabs(0.0, 70.0, 90.0, 100.0);
  public static final List<Double> AUTO_ALLOCATION = slabs(0.0, 70.0, 90.0, 100.0);
  public static final List<Double> TICKET_ACTION_TIME = slabs(0.0, 70.0, 90.0, 100.0);
  public static final List<Double> CASHBOOK_DEVIATION = slabs(20.0, 10.0, 0.0);
  public static final List<Double> MANUAL_NODES = slabs(20.0, 10.0, 0.0);
  public static final List<Double> DETENTION = slabs(20.0, 10.0, 0.0);
  public static final List<Double> PILOT_RETURN_TIME = slabs(48.0, 24.0, 0.0);
  public static final List<Double> PILOT_SATISFACTION = slabs(0.0, 60.0, 80.0, 100.0);
  public static final List<Double> PILOT_UTILIZATION = slabs(0.0, 200.0, 300.0, 400.0);
  public static final List<Double> POD_APPROVAL = slabs(0.0, 70.0, 90.0, 100.0);
  public static final List<Double> UNS = slabs(20.0, 10.0, 0.0);

  /** Share of a trip's distance credited to a pilot's utilization, by the pilot's role. */
  public static final Map<PilotRole, Double> UTILIZATION_WEIGHTAGE_MAP;

  static {
    Map<PilotRole, Double> weights = new EnumMap<>(PilotRole.class);
    weights.put(PilotRole.PRIMARY, 1.0);
    weights.put(PilotRole.DOUBLE_DRIVER, 0.5);
    weights.put(PilotRole.DRY_RUN, 1.0);
    UTILIZATION_WEIGHTAGE_MAP = Collections.unmodifiableMap(weights);
  }

  private static List<Double> slabs(Double... values) {
    return Collections.unmodifiableList(Arrays.asList(values));
  }

  private MetricsConstants() {
  }
}
