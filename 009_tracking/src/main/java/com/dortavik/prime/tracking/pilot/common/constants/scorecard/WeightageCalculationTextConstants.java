/*
 * Holds the plain-language definitions of the scorecard metrics as static strings, together with
 * the list of pit-stop activity labels treated as exceptions. Each text states how its metric is
 * counted: a percentage of cases, an average, a count, or a distance per pilot per month.
 */
package com.dortavik.prime.tracking.pilot.common.constants.scorecard;

import java.util.Arrays;
import java.util.List;

public class WeightageCalculationTextConstants {

  public static String PSWT_COMPLIANCE =
      "% of cases where vehicle is running on a trip moved within 10 mins of node in at pit-stop during his round trip hours";

  /**
   * Arrays.asList gives a fixed-size list of these three labels: set works, but add or remove
   * throws UnsupportedOperationException.
   */
  public static List<String> PSWT_EXCEPTIONS = Arrays.asList("Breakbulk", "Fueling", "TDS");

  /**
   * Unlike the compliance text above, this metric is an average waiting time rather than a share
   * of cases within a ten-minute window.
   */
  public static String AVERAGE_PSWT =
      "Average waiting time of vehicle running on a trip during his round trip hours";

  public static String PLACEMENT_ASSURANCE =
      "% cases in which vehicle reaches CWH for placement within next 30 minutes of placement time";

  public static String DETENTION = "% cases of CWH detention less than 12 hours for vehicles";

  public static String PILOT_RETURN_TIME = "% pilots returning home in 12 hours";

  public static String PILOT_SATISFACTION_SCORE = "% Satisfaction score";

  public static String UNS = "Number of unscheduled stoppages of home pilots";

  public static String AUTO_ALLOCATION = "% adherence to auto allocation";

  public static String TICKET_ACTION_TIME = "% Alerts responded in less than 30 mins of its generation time";

  /**
   * Together with the compliance texts above, these are the percentage metrics; manual nodes,
   * utilization and unscheduled stoppages are counts or distances.
   */
  public static String CASHBOOK_DEVIATION =
      "% deviation from master. There should be zero deviation from the master on non-toll expenses.";

  public static String MANUAL_NODES = "No. of manual additions";

  public static String PILOT_UTILIZATION = "Distance travelled in Kms per pilot per month";

  public static String POD_APPROVAL = "% Approved PODs uploaded by pilots";

}
