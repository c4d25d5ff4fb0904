/*
 * Maps one row of the pilot_trip table as a JPA entity, and Hibernate Envers also records each
 * change to it as an audit revision. Because @Id sits on a field, persistence reads and writes the
 * fields directly. The getters and setters therefore serve only callers, and getStartNode and
 * getEndNode add no columns. The start and end locations are each stored as a pair of node id and
 * node type, and those pairs are combined into a NodeDto only when asked for.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.envers.Audited;
import org.joda.time.DateTime;

@Entity
@Table(name = "pilot_trip")
@Audited
public class PilotTrip extends AbstractEntity {

  private static final long serialVersionUID = 1654060144678L;

  /**
   * IDENTITY means the database assigns the key on insert. The field stays null on a new instance
   * until it is persisted, and Hibernate issues the insert at persist time so it can read the key
   * back.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "pilot_duty_id")
  private Long pilotDutyId;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  /**
   * The actual and manual start and completion times live in four separate columns, so both
   * versions of each time are kept side by side; nothing in this class picks one over the other.
   */
  @Column(name = "actual_start_time")
  private DateTime actualStartTime;

  @Column(name = "actual_completion_time")
  private DateTime actualCompletionTime;

  @Column(name = "manual_start_time")
  private DateTime manualStartTime;

  @Column(name = "manual_completion_time")
  private DateTime manualCompletionTime;

  @Column(name = "start_node_id")
  private Long startNodeId;

  /**
   * EnumType.STRING stores the constant's name rather than its position. Renaming a NodeType
   * constant leaves existing rows unreadable, while reordering or appending constants is harmless.
   */
  @Column(name = "start_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType startNodeType;

  @Column(name = "end_node_id")
  private Long endNodeId;

  @Column(name = "end_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType endNodeType;

  @Column(name = "distance")
  private Double distance;

  @Column(name = "mileage")
  private Double mileage;

  @Column(name = "actual_mileage")
  private Double actualMileage;

  @Column(name = "vehicle_type")
  private String vehicleType;

  /**
   * Stored by name, as with the node types, so the same rule about renaming CommodityNature
   * constants applies.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "commodity_nature")
  private CommodityNature commodityNature;

  @Column(name = "time_performance_good")
  private Boolean timePerformanceGood;

  @Column(name = "tat_rating")
  private Double tatRating;

  @Column(name = "mileage_performance_good")
  private Boolean mileagePerformanceGood;

  @Column(name = "mileage_rating")
  private Double mileageRating;

  /**
   * Being a primitive int, this reads as 0 on a new instance and cannot hold null, unlike the
   * boxed rating and flag fields around it.
   */
  @Column(name = "incentive_points")
  private int incentivePoints;

  /**
   * New instances start as FALSE. A row loaded from the table replaces this with the column's
   * value, which may be null if the column allows it.
   */
  @Column(name = "calculation_complete")
  private Boolean calculationComplete = Boolean.FALSE;

  /**
   * The column names here are shorter than the field names, so JPQL queries must use
   * unscheduledStoppageCount and unscheduledStoppageTime while native SQL uses uns_count and
   * uns_time.
   */
  @Column(name = "uns_count")
  private Integer unscheduledStoppageCount;

  @Column(name = "uns_time")
  private Double unscheduledStoppageTime;

  /**
   * Builds a fresh NodeDto from the current start id and type on every call. Changing the returned
   * object does not change this entity, and null id or type values are passed through as they are.
   * For example, startNodeId 42 with a NodeType constant yields a NodeDto carrying 42 and that
   * constant.
   */
  public NodeDto getStartNode() {
    return new NodeDto(getStartNodeId(), getStartNodeType());
  }

  /**
   * Same construction as getStartNode, built from the end id and end type, so changes to the DTO
   * likewise do not flow back into the entity.
   */
  public NodeDto getEndNode() {
    return new NodeDto(getEndNodeId(), getEndNodeType());
  }

  public Long getId() {
    return this.id;
  }

  public Long getPilotId() {
    return this.pilotId;
  }

  public Long getPilotDutyId() {
    return this.pilotDutyId;
  }

  public String getVehicleNumber() {
    return this.vehicleNumber;
  }

  public DateTime getActualStartTime() {
    return this.actualStartTime;
  }

  public DateTime getActualCompletionTime() {
    return this.actualCompletionTime;
  }

  public DateTime getManualStartTime() {
    return this.manualStartTime;
  }

  public DateTime getManualCompletionTime() {
    return this.manualCompletionTime;
  }

  public Long getStartNodeId() {
    return this.startNodeId;
  }

  public NodeType getStartNodeType() {
    return this.startNodeType;
  }

  public Long getEndNodeId() {
    return this.endNodeId;
  }

  public NodeType getEndNodeType() {
    return this.endNodeType;
  }

  public Double getDistance() {
    return this.distance;
  }

  public Double getMileage() {
    return this.mileage;
  }

  public Double getActualMileage() {
    return this.actualMileage;
  }

  public String getVehicleType() {
    return this.vehicleType;
  }

  public CommodityNature getCommodityNature() {
    return this.commodityNature;
  }

  public Boolean getTimePerformanceGood() {
    return this.timePerformanceGood;
  }

  public Double getTatRating() {
    return this.tatRating;
  }

  public Boolean getMileagePerformanceGood() {
    return this.mileagePerformanceGood;
  }

  public Double getMileageRating() {
    return this.mileageRating;
  }

  /**
   * Returns 0 when no points have been set, since the field is primitive.
   */
  public int getIncentivePoints() {
    return this.incentivePoints;
  }

  public Boolean getCalculationComplete() {
    return this.calculationComplete;
  }

  public Integer getUnscheduledStoppageCount() {
    return this.unscheduledStoppageCount;
  }

  public Double getUnscheduledStoppageTime() {
    return this.unscheduledStoppageTime;
  }

  /**
   * Concatenates every persisted field through its getter. Null fields print as "null", enums
   * print by name and DateTime values use their own string form. The derived start and end NodeDto
   * values are not included, though their ids and types are.
   */
  @Override
  public String toString() {
    return "PilotTrip(id="
        + this.getId()
        + ", pilotId="
        + this.getPilotId()
        + ", pilotDutyId="
        + this.getPilotDutyId()
        + ", vehicleNumber="
        + this.getVehicleNumber()
        + ", actualStartTime="
        + this.getActualStartTime()
        + ", actualCompletionTime="
        + this.getActualCompletionTime()
        + ", manualStartTime="
        + this.getManualStartTime()
        + ", manualCompletionTime="
        + this.getManualCompletionTime()
        + ", startNodeId="
        + this.getStartNodeId()
        + ", startNodeType="
        + this.getStartNodeType()
        + ", endNodeId="
        + this.getEndNodeId()
        + ", endNodeType="
        + this.getEndNodeType()
        + ", distance="
        + this.getDistance()
        + ", mileage="
        + this.getMileage()
        + ", actualMileage="
        + this.getActualMileage()
        + ", vehicleType="
        + this.getVehicleType()
        + ", commodityNature="
        + this.getCommodityNature()
        + ", timePerformanceGood="
        + this.getTimePerformanceGood()
        + ", tatRating="
        + this.getTatRating()
        + ", mileagePerformanceGood="
        + this.getMileagePerformanceGood()
        + ", mileageRating="
        + this.getMileageRating()
        + ", incentivePoints="
        + this.getIncentivePoints()
        + ", calculationComplete="
        + this.getCalculationComplete()
        + ", unscheduledStoppageCount="
        + this.getUnscheduledStoppageCount()
        + ", unscheduledStoppageTime="
        + this.getUnscheduledStoppageTime()
        + ")";
  }

  public void setId(final Long id) {
    this.id = id;
  }

  public void setPilotId(final Long pilotId) {
    this.pilotId = pilotId;
  }

  public void setPilotDutyId(final Long pilotDutyId) {
    this.pilotDutyId = pilotDutyId;
  }

  public void setVehicleNumber(final String vehicleNumber) {
    this.vehicleNumber = vehicleNumber;
  }

  public void setActualStartTime(final DateTime actualStartTime) {
    this.actualStartTime = actualStartTime;
  }

  public void setActualCompletionTime(final DateTime actualCompletionTime) {
    this.actualCompletionTime = actualCompletionTime;
  }

  public void setManualStartTime(final DateTime manualStartTime) {
    this.manualStartTime = manualStartTime;
  }

  public void setManualCompletionTime(final DateTime manualCompletionTime) {
    this.manualCompletionTime = manualCompletionTime;
  }

  public void setStartNodeId(final Long startNodeId) {
    this.startNodeId = startNodeId;
  }

  public void setStartNodeType(final NodeType startNodeType) {
    this.startNodeType = startNodeType;
  }

  public void setEndNodeId(final Long endNodeId) {
    this.endNodeId = endNodeId;
  }

  public void setEndNodeType(final NodeType endNodeType) {
    this.endNodeType = endNodeType;
  }

  public void setDistance(final Double distance) {
    this.distance = distance;
  }

  public void setMileage(final Double mileage) {
    this.mileage = mileage;
  }

  public void setActualMileage(final Double actualMileage) {
    this.actualMileage = actualMileage;
  }

  public void setVehicleType(final String vehicleType) {
    this.vehicleType = vehicleType;
  }

  public void setCommodityNature(final CommodityNature commodityNature) {
    this.commodityNature = commodityNature;
  }

  public void setTimePerformanceGood(final Boolean timePerformanceGood) {
    this.timePerformanceGood = timePerformanceGood;
  }

  public void setTatRating(final Double tatRating) {
    this.tatRating = tatRating;
  }

  public void setMileagePerformanceGood(final Boolean mileagePerformanceGood) {
    this.mileagePerformanceGood = mileagePerformanceGood;
  }

  public void setMileageRating(final Double mileageRating) {
    this.mileageRating = mileageRating;
  }

  /**
   * Takes a primitive, so callers cannot store null here; a null Integer passed in would fail on
   * unboxing before this method runs.
   */
  public void setIncentivePoints(final int incentivePoints) {
    this.incentivePoints = incentivePoints;
  }

  /**
   * Accepts null, which overwrites the FALSE default.
   */
  public void setCalculationComplete(final Boolean calculationComplete) {
    this.calculationComplete = calculationComplete;
  }

  public void setUnscheduledStoppageCount(final Integer unscheduledStoppageCount) {
    this.unscheduledStoppageCount = unscheduledStoppageCount;
  }

  public void setUnscheduledStoppageTime(final Double unscheduledStoppageTime) {
    this.unscheduledStoppageTime = unscheduledStoppageTime;
  }
}
