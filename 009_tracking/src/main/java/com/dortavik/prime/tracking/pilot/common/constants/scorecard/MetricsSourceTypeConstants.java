package com.dortavik.prime.tracking.pilot.common.constants.scorecard;

import com.dortavik.prime.tracking.pilot.common.enums.scorecard.MetricName;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Which scorecard metrics are measured per PSE (their services compute a PSE value) and which only
 * per hub (their services return no PSE value).
 */
public class MetricsSourceTypeConstants {

  public static final List<MetricName> pseMetrics = Collections.unmodifiableList(Arrays.asList(
      MetricName.PSWT_COMPLIANCE, MetricName.AVERAGE_PSWT, MetricName.PLACEMENT_ASSURANCE,
      MetricName.AUTO_ALLOCATION_COMPLIANCE, MetricName.TICKET_ACTION_TIME,
      MetricName.CASHBOOK_DEVIATION, MetricName.ROUTE_SEQUENCE_VIOLATION));

  public static final List<MetricName> hubMetrics = Collections.unmodifiableList(Arrays.asList(
      MetricName.DETENTION, MetricName.PILOT_RETURN_TIME, MetricName.PILOT_SATISFACTION_SCORE,
      MetricName.PILOT_UTILIZATION, MetricName.POD_APPROVAL, MetricName.UNS));

  private MetricsSourceTypeConstants() {
  }
}
