/*
 * JPA entity for the vehicle_node_tracking table, where each row ties a trip or non-trip journey
 * to one node stop. It holds arrival and departure times from several sources (GPS, manual,
 * scheduled, pilot, actual), the ETA and ETD, and the ids of whoever recorded them. Constructors
 * build rows from a template row, a NonTrip or a LineHaulTrip. A named native-query mapping turns
 * journey columns into VehicleInfoTinyDto objects. After each load a transient snapshot of the
 * loaded state is kept, and rows sort by journey type, journey id, then stop sequence.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleInfoTinyDto;
import com.dortavik.prime.tracking.pilot.common.enums.InputSource;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ChangeoverType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.service.LoggingHelperService;

import java.math.BigInteger;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PostLoad;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import org.hibernate.annotations.DynamicUpdate;
import org.joda.time.DateTime;
import org.springframework.beans.BeanUtils;

/**
 * The result mapping fills VehicleInfoTinyDto by constructor, so the native query must alias its
 * columns exactly as journeyId, vehicleNumber, vehicleType, journeyType, commodityNature and
 * clientCode. The DTO needs a constructor taking a BigInteger and then five Strings, in that
 * order.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "vehicle_node_tracking")
@SqlResultSetMappings(value = {
    @SqlResultSetMapping(name = "vehicleInfoDtoMapping",
        classes = @ConstructorResult(
            targetClass = VehicleInfoTinyDto.class,
            columns = {
                @ColumnResult(name = "journeyId", type = BigInteger.class),
                @ColumnResult(name = "vehicleNumber", type = String.class),
                @ColumnResult(name = "vehicleType", type = String.class),
                @ColumnResult(name = "journeyType", type = String.class),
                @ColumnResult(name = "commodityNature", type = String.class),
                @ColumnResult(name = "clientCode", type = String.class)
            }))
})
/**
 * A vehicle node tracking associates a linehaul trip or non trip with a node on the route.
 * It stores the timestamps (actual, manual, gps, scheduled etc) at which the vehicle has
 * reached/departed from the node. In addition, it stores the manual entrants id, in and out
 * pilot id, eta, etd etc.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@DynamicUpdate
public class VehicleNodeTracking extends AbstractEntity implements java.lang.Comparable<VehicleNodeTracking>, IPrimeNode {

  private static final long serialVersionUID = 610785871201107379L;

  // IDENTITY lets the database assign the id on insert, so rows built by the non-id constructors
  // have a null id until persisted.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  Long id;

  // Stored as the enum name, so renaming a JourneyType constant orphans existing rows, while
  // compareTo uses the ordinal, so reordering constants changes sort order.
  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  JourneyType journeyType;

  @Column(name = "journey_id")
  Long journeyId;

  @Column(name = "vehicle_number")
  String vehicleNumber;

  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  NodeType nodeType;

  @Column(name = "node_id")
  Long nodeId;

  @Column(name = "stop_sequence")
  Integer stopSequence;

  @Column(name = "global_stop_sequence")
  Integer globalStopSequence;

  @Column(name = "eta")
  DateTime eta;

  @Column(name = "etd")
  DateTime etd;

  @Column(name = "manual_expected_departure")
  DateTime manualExpectedDeparture;

  @Column(name = "gps_in_timestamp")
  DateTime gpsInTimestamp;

  @Column(name = "gps_out_timestamp")
  DateTime gpsOutTimestamp;

  @Column(name = "manual_in_timestamp")
  DateTime manualInTimestamp;

  @Column(name = "manual_out_timestamp")
  DateTime manualOutTimestamp;

  @Column(name = "scheduled_in_timestamp")
  DateTime scheduledInTimestamp;

  @Column(name = "scheduled_out_timestamp")
  DateTime scheduledOutTimestamp;

  @Column(name = "pilot_in_timestamp")
  DateTime pilotInTimestamp;

  @Column(name = "pilot_out_timestamp")
  DateTime pilotOutTimestamp;

  @Column(name = "actual_in_timestamp")
  DateTime actualInTimestamp;

  @Column(name = "actual_out_timestamp")
  DateTime actualOutTimestamp;

  @Column(name = "break_bulk_timestamp")
  DateTime breakBulkTimestamp;

  @Column(name = "manual_updated_by")
  Long manualUpdatedBy;

  // Builder.Default keeps AUTO when a row is created through the builder without an explicit
  // source.
  @Column(name = "input_source")
  @Enumerated(EnumType.STRING)
  @Builder.Default
  InputSource inputSource = InputSource.AUTO;

  @Column(name = "manual_in_by")
  Long manualInBy;

  @Column(name = "manual_out_by")
  Long manualOutBy;

  @Column(name = "in_pilot_id")
  Long inPilotId;

  @Column(name = "out_pilot_id")
  Long outPilotId;

  // Transient, so it is never written to or read from the table.
  @Transient
  ChangeoverType changeoverType;

  /**
   * Copy of this vnt as it was when loaded.
   */
  @Transient
  private VehicleNodeTracking previousVnt;

  /**
   * constructor for creating vnt for a new node, taking journey details and eta, etd from the template vnt.
   */
  public VehicleNodeTracking(VehicleNodeTracking vntTemplate, IPrimeNode newNode, int stopSeq) {
    // Only the journey identity and the ETA and ETD come from the template. The id, all in and out
    // timestamps and globalStopSequence stay null, so the row persists as a new record.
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

  public VehicleNodeTracking(NonTrip nt, IPrimeNode newNode, int stopSeq, InputSource inputSource) {
    // Journey type is read from the NonTrip itself here, whereas the NonTrip constructor below
    // always sets NON_TRIP. No ETA or ETD is set.
    this.journeyType = nt.getJourneyType();
    this.journeyId = nt.getId();
    this.vehicleNumber = nt.getVehicleNumber();
    this.nodeType = newNode.getNodeType();
    this.nodeId = newNode.getNodeId();
    this.stopSequence = stopSeq;
    this.inputSource = inputSource;
  }


  public VehicleNodeTracking(LineHaulTrip lvl, NodeType nodeType, Long nodeId, Integer stopSequence) {
    // Journey type is fixed to TRIP whatever the source row holds.
    this.journeyType = JourneyType.TRIP;
    this.journeyId = lvl.getId();
    this.vehicleNumber = lvl.getVehicleNumber();
    this.nodeType = nodeType;
    this.nodeId = nodeId;
    this.stopSequence = stopSequence;
    this.inputSource = InputSource.AUTO;
  }

  public VehicleNodeTracking(NonTrip lvl, NodeType nodeType, Long nodeId, Integer stopSequence) {
    this.journeyType = JourneyType.NON_TRIP;
    this.journeyId = lvl.getId();
    this.vehicleNumber = lvl.getVehicleNumber();
    this.nodeType = nodeType;
    this.nodeId = nodeId;
    this.stopSequence = stopSequence;
    this.inputSource = InputSource.AUTO;
  }

  public VehicleNodeTracking(Long id, JourneyType journeyType,
      Long journeyId, Long nodeId, NodeType nodeType) {
    // The vehicle number and stop sequence stay null on this path, so such a row cannot take part
    // in compareTo until stopSequence is set.
    this.journeyType = journeyType;
    this.id = id;
    this.journeyId = journeyId;
    this.nodeId = nodeId;
    this.nodeType = nodeType;
    this.inputSource = InputSource.AUTO;
  }

  /**
   * Function for gettting node of a Vehicle node tracking.
   * @return NodeDto.
   */
  public NodeDto getNode() {
    // Builds a fresh NodeDto from the current node id and type on every call, so later changes to
    // the fields are not reflected in earlier results.
    return new NodeDto(getNodeId(), getNodeType());
  }

  @Override
  public void setIsActive(Boolean active) {
    // Boolean.FALSE.equals treats null and TRUE alike, so only an explicit false is logged. An
    // unsaved row logs its id as "null".
    if (Boolean.FALSE.equals(active)) {
      LoggingHelperService.printToLog(String.format("vnt to be deleted is %d", this.id));
    }
    this.isActive = active;
  }

  // Comparing Vehicle Node tracking based on Journey type and Journey Id
  // And sorting them according to their stop-sequence
  @Override
  public int compareTo(VehicleNodeTracking vehicleNodeTracking) {
    // Different journey types sort by declaration order. If TRIP is declared before NON_TRIP,
    // every trip row comes before every non-trip row.
    if (this.getJourneyType() != vehicleNodeTracking.getJourneyType()) {
      return this.getJourneyType().ordinal() - vehicleNodeTracking.getJourneyType().ordinal();
    } else if (!this.getJourneyId().equals(vehicleNodeTracking.getJourneyId())) {
      // Ids 10 and 7 give 10 - 7 = 3, so journey 7 sorts first.
      return (int) (this.getJourneyId() - vehicleNodeTracking.getJourneyId());
    } else {
      // Both stop sequences are unboxed, so a null on either side throws. Stops 2 and 5 give -3,
      // placing stop 2 first.
      return (this.stopSequence - vehicleNodeTracking.stopSequence);
    }
  }

  /**
   * This function is called post load of a VNT. Ensures that there is a copy of the object.
   */
  @PostLoad
  private void storePrevCopy() {
    // Copying onto a new instance while excluding previousVnt keeps the snapshot from holding its
    // own snapshot. The copy is shallow: it shares the same field objects as this row.
    this.previousVnt = new VehicleNodeTracking();
    BeanUtils.copyProperties(this, previousVnt, "previousVnt");
  }

}
