/*
 * Holds the numeric weight of each scorecard metric, with MPS and TPS variants where the two
 * differ and one unsuffixed value where they share it. Counting the shared values in both sets,
 * the MPS weights add up to 100 (7.5+7.5+10+5+5+10+5+7.5+2.5+12.5+5+12.5+10) and so do the TPS
 * weights (12.5+12.5+0+0+10+10+5+7.5+2.5+12.5+5+22.5+0).
 */
package com.dortavik.prime.tracking.pilot.common.constants.scorecard;

public class WeightageConstants {


  public static Double PSWT_COMPLIANCE_MPS = 7.5;

  public static Double AVERAGE_PSWT_MPS = 7.5;

  public static Double PSWT_COMPLIANCE_TPS = 12.5;

  public static Double AVERAGE_PSWT_TPS = 12.5;

  public static Double PLACEMENT_ASSURANCE_MPS = 10.0;

  /**
   * A zero weight means this metric adds nothing to a TPS score, whatever its measured value.
   */
  public static Double PLACEMENT_ASSURANCE_TPS = 0.0;

  public static Double DETENTION_MPS = 5.0;

  public static Double DETENTION_TPS = 0.0;

  public static Double PILOT_RETURN_TIME_MPS = 5.0;

  public static Double PILOT_RETURN_TIME_TPS = 10.0;

  public static Double PILOT_SATISFACTION_SCORE = 10.0;

  public static Double UNS = 5.0;

  public static Double AUTO_ALLOCATION_ADHERANCE = 7.5;

  public static Double TICKET_ACTION_TIME = 2.5;

  public static Double CASHBOOK_DEVIATION = 12.5;

  public static Double MANUAL_ADDITIONS = 5.0;

  public static Double PILOT_UTILIZATION_MPS = 12.5;

  public static Double PILOT_UTILIZATION_TPS = 22.5;

  public static Double POD_APPROVAL_MPS = 10.0;

  public static Double POD_APPROVAL_TPS = 0.0;


}
