/*
 * Thirteen scorecard metric identifiers, covering compliance, timing, detention, satisfaction,
 * utilization and POD approval.
 */
package com.dortavik.prime.tracking.pilot.common.enums.scorecard;

public enum MetricName {
  PSWT_COMPLIANCE,
  AVERAGE_PSWT,
  PLACEMENT_ASSURANCE,
  AUTO_ALLOCATION_COMPLIANCE,
  TICKET_ACTION_TIME,
  CASHBOOK_DEVIATION,
  ROUTE_SEQUENCE_VIOLATION,
  DETENTION,
  PILOT_RETURN_TIME,
  PILOT_SATISFACTION_SCORE,
  PILOT_UTILIZATION,
  POD_APPROVAL,
  UNS,
;
}
