/*
 * Carries one pilot-to-trip relation record as a mutable bean: the no-argument constructor leaves
 * every field null, and each field is read and written only through its own getter and setter
 * pair. No method validates or derives anything, so callers may fill fields in any order and must
 * treat any getter result as possibly null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotTripRelationRca.internal;

import java.math.BigInteger;

public class ExtendedPilotTripRelation {
  /*PilotTripRelation specific fields
  (may not have default values in this object)*/
  private String empCode;
  private String vehicleNumber;
  /**
   * Start and end node ids pair with the start and end node types below, but nothing here checks
   * that both halves of a pair are set together.
   */
  private BigInteger startNodeId;
  private BigInteger endNodeId;
  private String startNodeType;
  private String endNodeType;


  /*general specifications*/
  private BigInteger id;
  private String attemptId;
  private String matchType;
  /**
   * Start, end and execution timestamps are stored as raw BigInteger values; nothing here fixes
   * their unit or checks that start comes before end.
   */
  private BigInteger startTimestamp;
  private BigInteger endTimestamp;
  private BigInteger nodeId;
  private String nodeType;
  private BigInteger executionTimestamp;

  /*Factual variables*/
  private Boolean recommended;
  private Boolean allowed;
  private BigInteger pilotId;
  private BigInteger nat;
  private BigInteger initialNat;
  private String pilotState;
  private BigInteger vntId;
  private BigInteger eta;
  private BigInteger etd;
  /**
   * Counts and priority are BigInteger too, so nothing bounds them to a range or keeps them
   * non-negative.
   */
  private BigInteger requiredPilotCount;
  private BigInteger priority;
  private BigInteger nextVntId;
  /**
   * Held as a nullable Double, so an unset cost reads back as null rather than zero.
   */
  private Double totalCosting;

  public ExtendedPilotTripRelation() {
  }

  public String getEmpCode() {
    return this.empCode;
  }

  public String getVehicleNumber() {
    return this.vehicleNumber;
  }

  public BigInteger getStartNodeId() {
    return this.startNodeId;
  }

  public BigInteger getEndNodeId() {
    return this.endNodeId;
  }

  public String getStartNodeType() {
    return this.startNodeType;
  }

  public String getEndNodeType() {
    return this.endNodeType;
  }

  public BigInteger getId() {
    return this.id;
  }

  public String getAttemptId() {
    return this.attemptId;
  }

  public String getMatchType() {
    return this.matchType;
  }

  public BigInteger getStartTimestamp() {
    return this.startTimestamp;
  }

  public BigInteger getEndTimestamp() {
    return this.endTimestamp;
  }

  public BigInteger getNodeId() {
    return this.nodeId;
  }

  public String getNodeType() {
    return this.nodeType;
  }

  public BigInteger getExecutionTimestamp() {
    return this.executionTimestamp;
  }

  /**
   * Returns the wrapper as stored, so using it directly in an if condition unboxes it and fails
   * when it was never set.
   */
  public Boolean getRecommended() {
    return this.recommended;
  }

  /**
   * The same null caution applies here as for the recommended flag.
   */
  public Boolean getAllowed() {
    return this.allowed;
  }

  public BigInteger getPilotId() {
    return this.pilotId;
  }

  public BigInteger getNat() {
    return this.nat;
  }

  public BigInteger getInitialNat() {
    return this.initialNat;
  }

  public String getPilotState() {
    return this.pilotState;
  }

  public BigInteger getVntId() {
    return this.vntId;
  }

  public BigInteger getEta() {
    return this.eta;
  }

  public BigInteger getEtd() {
    return this.etd;
  }

  public BigInteger getRequiredPilotCount() {
    return this.requiredPilotCount;
  }

  public BigInteger getPriority() {
    return this.priority;
  }

  public BigInteger getNextVntId() {
    return this.nextVntId;
  }

  public Double getTotalCosting() {
    return this.totalCosting;
  }

  /**
   * Stores the value as given with no null or format check; the same holds for every setter below.
   */
  public void setEmpCode(final String empCode) {
    this.empCode = empCode;
  }

  public void setVehicleNumber(final String vehicleNumber) {
    this.vehicleNumber = vehicleNumber;
  }

  public void setStartNodeId(final BigInteger startNodeId) {
    this.startNodeId = startNodeId;
  }

  public void setEndNodeId(final BigInteger endNodeId) {
    this.endNodeId = endNodeId;
  }

  public void setStartNodeType(final String startNodeType) {
    this.startNodeType = startNodeType;
  }

  public void setEndNodeType(final String endNodeType) {
    this.endNodeType = endNodeType;
  }

  public void setId(final BigInteger id) {
    this.id = id;
  }

  public void setAttemptId(final String attemptId) {
    this.attemptId = attemptId;
  }

  public void setMatchType(final String matchType) {
    this.matchType = matchType;
  }

  public void setStartTimestamp(final BigInteger startTimestamp) {
    this.startTimestamp = startTimestamp;
  }

  public void setEndTimestamp(final BigInteger endTimestamp) {
    this.endTimestamp = endTimestamp;
  }

  public void setNodeId(final BigInteger nodeId) {
    this.nodeId = nodeId;
  }

  public void setNodeType(final String nodeType) {
    this.nodeType = nodeType;
  }

  public void setExecutionTimestamp(final BigInteger executionTimestamp) {
    this.executionTimestamp = executionTimestamp;
  }

  public void setRecommended(final Boolean recommended) {
    this.recommended = recommended;
  }

  public void setAllowed(final Boolean allowed) {
    this.allowed = allowed;
  }

  public void setPilotId(final BigInteger pilotId) {
    this.pilotId = pilotId;
  }

  public void setNat(final BigInteger nat) {
    this.nat = nat;
  }

  public void setInitialNat(final BigInteger initialNat) {
    this.initialNat = initialNat;
  }

  public void setPilotState(final String pilotState) {
    this.pilotState = pilotState;
  }

  public void setVntId(final BigInteger vntId) {
    this.vntId = vntId;
  }

  public void setEta(final BigInteger eta) {
    this.eta = eta;
  }

  public void setEtd(final BigInteger etd) {
    this.etd = etd;
  }

  public void setRequiredPilotCount(final BigInteger requiredPilotCount) {
    this.requiredPilotCount = requiredPilotCount;
  }

  public void setPriority(final BigInteger priority) {
    this.priority = priority;
  }

  public void setNextVntId(final BigInteger nextVntId) {
    this.nextVntId = nextVntId;
  }

  public void setTotalCosting(final Double totalCosting) {
    this.totalCosting = totalCosting;
  }
}
