/*
 * JPA entity for one simulated stop of a vehicle journey, with one row per node visit holding
 * eta/etd and scheduled, GPS, manual, pilot, actual and break-bulk times. The constructors fill
 * the identity fields (journey type and id, vehicle, node, stop sequence) from a live tracking
 * row, from another simulated row plus a new node, from a non-trip, or from a line-haul trip.
 * Natural ordering groups rows by journey and then stop order. getScheduledInComparator instead
 * orders them by the time getSchInOrOutOrEta picks.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.NonTrip;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.util.Comparator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "simulated_vehicle_node_tracking")
@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SimulatedVehicleNodeTracking extends AbstractEntity implements Comparable<SimulatedVehicleNodeTracking> , IPrimeNode {

  private static final long serialVersionUID = 610565871201107379L;
  /**
   * The database assigns this through an identity column on insert, so it stays null until the row
   * is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Stored by constant name, so renaming a JourneyType constant leaves existing rows unreadable.
   * Reordering the constants leaves storage alone but changes compareTo, which uses ordinals.
   */
  @Column(name = "journey_type")
  @Enumerated(value = EnumType.STRING)
  private JourneyType journeyType;

  @Column(name = "journey_id")
  private Long journeyId;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "node_type")
  @Enumerated(value = EnumType.STRING)
  private NodeType nodeType;

  @Column(name = "node_id")
  private Long nodeId;

  @Column(name = "stop_sequence")
  private Integer stopSequence;

  @Column(name = "etd_updated")
  private Integer etdUpdated;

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

  @Column(name = "actual_in_timestamp")
  private DateTime actualInTimestamp;

  @Column(name = "actual_out_timestamp")
  private DateTime actualOutTimestamp;

  @Column(name = "break_bulk_timestamp")
  private DateTime breakBulkTimestamp;

  @Column(name = "manual_updated_by")
  private Long manualUpdatedBy;

  /**
   * Copies only the identity fields plus eta and etd. etdUpdated, every in/out timestamp and
   * manualUpdatedBy stay null.
   */
  public SimulatedVehicleNodeTracking(VehicleNodeTracking vehicleNodeTracking) {
    this.journeyType = vehicleNodeTracking.getJourneyType();
    this.journeyId = vehicleNodeTracking.getJourneyId();
    this.vehicleNumber = vehicleNodeTracking.getVehicleNumber();
    this.nodeId = vehicleNodeTracking.getNodeId();
    this.nodeType = vehicleNodeTracking.getNodeType();
    this.stopSequence = vehicleNodeTracking.getStopSequence();
    this.eta = vehicleNodeTracking.getEta();
    this.etd = vehicleNodeTracking.getEtd();
  }


  /**
   * Keeps the template's journey and vehicle but puts newNode at position stopSeq. No eta, etd or
   * timestamps are carried over from the template.
   */
  public SimulatedVehicleNodeTracking(SimulatedVehicleNodeTracking vntTemplate, IPrimeNode newNode, int stopSeq) {
    this.journeyType = vntTemplate.getJourneyType();
    this.journeyId = vntTemplate.getJourneyId();
    this.vehicleNumber = vntTemplate.getVehicleNumber();
    this.nodeType = newNode.getNodeType();
    this.nodeId = newNode.getNodeId();
    this.stopSequence = stopSeq;
  }

  /**
   * The non-trip's own id becomes the journey id.
   */
  public SimulatedVehicleNodeTracking(NonTrip nt, IPrimeNode newNode, int stopSeq) {
    this.journeyType = nt.getJourneyType();
    this.journeyId = nt.getId();
    this.vehicleNumber = nt.getVehicleNumber();
    this.nodeType = newNode.getNodeType();
    this.nodeId = newNode.getNodeId();
    this.stopSequence = stopSeq;
  }

  /**
   * The journey type is fixed to TRIP whatever the trip holds, and no times are set.
   */
  public SimulatedVehicleNodeTracking(LineHaulTrip lht, NodeType nodeType, Long nodeId, Integer stopSequence) {
    this.journeyType = JourneyType.TRIP;
    this.journeyId = lht.getId();
    this.vehicleNumber = lht.getVehicleNumber();
    this.nodeType = nodeType;
    this.nodeId = nodeId;
    this.stopSequence = stopSequence;
  }

  public static Comparator<SimulatedVehicleNodeTracking> getScheduledInComparator() {
    return new Comparator<SimulatedVehicleNodeTracking>() {

      @Override
      public int compare(SimulatedVehicleNodeTracking v1, SimulatedVehicleNodeTracking v2) {
        // Each compared row needs at least one of scheduled in, scheduled out or eta, because a
        // null result has no getMillis. Example: scheduled in 10:00 against only an eta of 09:30
        // sorts the second row first.
        return Long.compare(v1.getSchInOrOutOrEta().getMillis(), v2.getSchInOrOutOrEta().getMillis());
      }
    };
  }

  // Orders by journey type, then journey id, then stop sequence.
  @Override
  public int compareTo(SimulatedVehicleNodeTracking vnt) {
    // The ordinal difference makes journey types sort in enum declaration order.
    if (getJourneyType() != vnt.getJourneyType())
      return getJourneyType().ordinal() - vnt.getJourneyType().ordinal();
    // Ids are boxed, so equals compares values. Journey ids 7 and 12 give -5, putting 7 first.
    // Stop sequences are unboxed on the else branch, so both must be non-null there.
    if (!getJourneyId().equals(vnt.getJourneyId()))
      return (int) (getJourneyId() - vnt.getJourneyId());
    else
      return this.stopSequence - vnt.stopSequence;
  }

  // Scheduled in, else scheduled out, else eta.
  @JsonIgnore
  public DateTime getSchInOrOutOrEta() {
    // Precedence example: with scheduled in null, scheduled out 14:00 and eta 13:40, the result is
    // 14:00. Eta is used only when both scheduled times are absent.
    if (this.scheduledInTimestamp != null) {
      return scheduledInTimestamp;
    }

    if (this.scheduledOutTimestamp != null) {
      return scheduledOutTimestamp;
    }
    return this.eta;
  }

  /**
   * Only an actual out time counts as having left. GPS, manual or pilot out times alone leave this
   * false.
   */
  public boolean hasLeft() {
    return this.actualOutTimestamp != null;
  }
}
