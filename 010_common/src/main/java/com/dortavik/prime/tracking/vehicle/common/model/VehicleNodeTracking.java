/*
 * Models one stop a vehicle makes on a journey, persisted in vehicle_node_tracking, with planned,
 * recorded and manually entered in and out times. Lombok supplies accessors, a builder, and the
 * no-argument and all-argument constructors. The hand-written constructors build rows from a
 * template row, a NonTrip, a LineHaulTrip or a simulated row. When the provider loads a row,
 * storePrevCopy snapshots it into previousVnt so later code can compare edits, and compareTo
 * orders rows by journey, then by stop sequence.
 */
package com.dortavik.prime.tracking.vehicle.common.model;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.InputSource;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ChangeoverType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.SimulatedVehicleNodeTracking;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;
import org.springframework.beans.BeanUtils;

@Entity
@Table(name = "vehicle_node_tracking")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class VehicleNodeTracking extends AbstractEntity
    implements Comparable<VehicleNodeTracking>, IPrimeNode {

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long id;

  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType journeyType;

  @Column(name = "journey_id")
  private Long journeyId;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nodeType;

  @Column(name = "node_id")
  private Long nodeId;

  /**
   * Position within the journey; compareTo sorts on it and unboxes it, so it must be non-null on
   * rows being sorted.
   */
  @Column(name = "stop_sequence")
  private Integer stopSequence;

  @Column(name = "global_stop_sequence")
  private Integer globalStopSequence;

  /**
   * Estimated Time Of Arrival.
   */
  @Column(name = "eta")
  private DateTime eta;

  @Column(name = "etd")
  private DateTime etd;

  @Column(name = "manual_expected_departure")
  private DateTime manualExpectedDeparture;

  @Column(name = "gps_in_timestamp")
  private DateTime gpsInTimestamp;

  @Column(name = "gps_out_timestamp")
  private DateTime gpsOutTimestamp;

  @Column(name = "manual_in_timestamp")
  private DateTime manualInTimestamp;

  @Column(name = "manual_out_timestamp")
  private DateTime manualOutTimestamp;

  @Column(name = "scheduled_in_timestamp")
  private DateTime scheduledInTimestamp;

  @Column(name = "scheduled_out_timestamp")
  private DateTime scheduledOutTimestamp;

  @Column(name = "pilot_in_timestamp")
  private DateTime pilotInTimestamp;

  @Column(name = "pilot_out_timestamp")
  private DateTime pilotOutTimestamp;

  @Column(name = "manual_updated_by")
  private Long manualUpdatedBy;

  @Column(name = "actual_in_timestamp")
  private DateTime actualInTimestamp;

  @Column(name = "actual_out_timestamp")
  private DateTime actualOutTimestamp;

  @Column(name = "break_bulk_timestamp")
  private DateTime breakBulkTimestamp;

  /**
   * Builder.Default makes the builder yield AUTO when unset; every hand-written constructor also
   * sets AUTO explicitly.
   */
  @Column(name = "input_source")
  @Enumerated(EnumType.STRING)
  @Builder.Default
  private InputSource inputSource = InputSource.AUTO;

  @Column(name = "manual_in_by")
  private Long manualInBy;

  @Column(name = "manual_out_by")
  private Long manualOutBy;

  @Column(name = "in_pilot_id")
  private Long inPilotId;

  @Column(name = "out_pilot_id")
  private Long outPilotId;

  /**
   * Transient, so it is never stored and stays null on a loaded row until code sets it.
   */
  @Transient
  private ChangeoverType changeoverType;

  /**
   * Copy of this vnt as it was when loaded.
   */
  @Transient
  private VehicleNodeTracking previousVnt;

  /**
   * A row for a new node of the template's journey, with the template's eta and etd; no id, so
   * saving it inserts a row.
   */
  public VehicleNodeTracking(VehicleNodeTracking vntTemplate, IPrimeNode newNode, int stopSeq) {
    // Only the identity and node fields, plus eta and etd, come from the template;
    // globalStopSequence and all recorded times stay null.
    this.journeyType = vntTemplate.getJourneyType();
    this.journeyId = vntTemplate.getJourneyId();
    this.vehicleNumber = vntTemplate.getVehicleNumber();
    this.nodeType = newNode.getNodeType();
    this.nodeId = newNode.getNodeId();
    this.stopSequence = stopSeq;
    this.eta = vntTemplate.getEta();
    this.etd = vntTemplate.getEtd();
    this.inputSource = InputSource.AUTO;
  }

  /**
   * The journey type is taken from the NonTrip.
   */
  public VehicleNodeTracking(NonTrip nt, IPrimeNode newNode, int stopSeq) {
    // Unlike the template constructor, this one leaves eta and etd null; journeyId is the
    // NonTrip's own id.
    this.journeyType = nt.getJourneyType();
    this.journeyId = nt.getId();
    this.vehicleNumber = nt.getVehicleNumber();
    this.nodeType = newNode.getNodeType();
    this.nodeId = newNode.getNodeId();
    this.stopSequence = stopSeq;
    this.inputSource = InputSource.AUTO;
  }

  public VehicleNodeTracking(LineHaulTrip lht, NodeType nodeType, Long nodeId, Integer stopSequence) {
    // Always a TRIP row keyed by the line-haul trip's id; a null stopSequence is stored as given.
    this.journeyType = JourneyType.TRIP;
    this.journeyId = lht.getId();
    this.vehicleNumber = lht.getVehicleNumber();
    this.nodeType = nodeType;
    this.nodeId = nodeId;
    this.stopSequence = stopSequence;
    this.inputSource = InputSource.AUTO;
  }

  /**
   * A live row from a simulated one: its id, journey, node, position, eta/etd and the recorded
   * times.
   */
  public VehicleNodeTracking(SimulatedVehicleNodeTracking simulated) {
    // Copies every property with a matching name and compatible type, id included. inputSource is
    // set after the copy, so it ends as AUTO whatever the copy wrote.
    BeanUtils.copyProperties(simulated, this);
    this.inputSource = InputSource.AUTO;
  }

  public NodeDto getNode() {
    // Builds a fresh NodeDto on each call from the node id and type.
    return new NodeDto(getNodeId(), getNodeType());
  }

  /**
   * Rows of one journey sort by stop sequence; rows of different journeys by journey type, then
   * journey id.
   */
  @Override
  public int compareTo(VehicleNodeTracking other) {
    // Compares enum constants by identity, then orders by ordinal difference: ordinals 0 and 2
    // give -2, so the first sorts earlier. Reordering JourneyType constants changes this order,
    // and journey type, journey id and stop sequence must all be non-null.
    if (this.getJourneyType() != other.getJourneyType()) {
      return this.getJourneyType().ordinal() - other.getJourneyType().ordinal();
    } else if (!this.getJourneyId().equals(other.getJourneyId())) {
      // Long.compare avoids the overflow that subtracting two long ids could produce.
      return Long.compare(this.getJourneyId(), other.getJourneyId());
    } else {
      // Stops 3 and 5 of one journey give 3 - 5 = -2, so the earlier stop sorts first.
      return this.stopSequence - other.stopSequence;
    }
  }

  /**
   * Keeps a copy of the row as loaded, to compare later edits against.
   */
  @PostLoad
  private void storePrevCopy() {
    // Runs after the provider fills the entity; the copy is shallow, through BeanUtils getters and
    // setters. Excluding previousVnt leaves the copy's own snapshot null, so the chain stays one
    // level deep and toString does not recurse.
    this.previousVnt = new VehicleNodeTracking();
    BeanUtils.copyProperties(this, previousVnt, "previousVnt");
  }

}
