/*
 * Carries one pilot allocation change row for reporting, holding identifiers as BigInteger and the
 * action type, role and node types as plain strings rather than enums.
 */
package com.dortavik.prime.tracking.pilot.common.model;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The generated all-arguments constructor takes the fields in declaration order, so reordering or
 * inserting fields changes every caller's argument order.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class PilotAllocationChangeLogReport {
  private BigInteger id;
  private BigInteger dutyId;
  private BigInteger activityId;
  private BigInteger vehicleNodeTrackingId;
  private BigInteger pilotId;
  private String empCode;
  private BigInteger etaAtAction;
  private String actionType;
  private String pilotRole;
  private BigInteger transactionId;
  private String reason;
  private BigInteger nodeId;
  private String nodeType;
  private BigInteger oldNodeId;
  private String oldNodeType;
  private BigInteger startNodeId;
  private Boolean isPilotActivityActive;
  private String startNodeType;
  private BigInteger endNodeId;
  private String endNodeType;
  private String vehicleNumber;
  private BigInteger createdBy;
  private BigInteger createdTimestamp;
}
