/*
 * Holds one pilot allocation change-log row for reporting. It carries the raw identifiers, action,
 * role, reason and node references, plus resolved display values such as the start and end node
 * names, the creator's user name, the current trip and the pilot's User record. It is not a JPA
 * entity; Lombok generates the getters, setters and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation;

import com.dortavik.prime.tracking.common.model.User;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The generated all-arguments constructor takes its parameters in field declaration order, so
 * reordering the fields changes its signature.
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
  private String startNode;
  private String endNode;
  private String createdByUserName;
  private String currentTrip;
  private User pilotDetails;

}
