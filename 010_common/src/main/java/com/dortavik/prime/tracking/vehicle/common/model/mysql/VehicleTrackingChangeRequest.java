/*
 * Maps one row of vehicle_tracking_change_request_log, which logs a tracking change request: the
 * action, reason, input node, journey, in and out tracking ids, any exception text and the vehicle
 * position. It also gathers a list of per-trip change records in memory. Each helper fills a
 * VehicleTrackingChangeRequest2 with a journey, a change type and a node sequence, then hands it
 * to addTripChange, which links it to this request's id. The list is transient, so those records
 * are not saved with this entity.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.NonTrip;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "vehicle_tracking_change_request_log")
public class VehicleTrackingChangeRequest extends AbstractEntity {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "action")
  private String action;

  @Column(name = "reason")
  private String reason;

  @Column(name = "input_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType inputNodeType;

  @Column(name = "input_node_id")
  private Long inputNodeId;

  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType journeyType;

  @Column(name = "journey_id")
  private Long journeyId;

  @Column(name = "vnt_in_id")
  private Long vntInId;

  @Column(name = "vnt_out_id")
  private Long vntOutId;

  @Column(name = "exception")
  private String exception;

  @Column(name = "vehicle_latitude")
  private Double vehicleLatitude;

  @Column(name = "vehicle_longitude")
  private Double vehicleLongitude;

  /**
   * Not mapped to any column. It stays null until the first addTripChange call creates it.
   */
  @Transient
  private List<VehicleTrackingChangeRequest2> tripChanges;

  public void addTripCreated(LinehaulTripDto tripDto) {
    VehicleTrackingChangeRequest2 tripChange = new VehicleTrackingChangeRequest2();
    tripChange.setJourneyId(tripDto.getJourneyId());
    tripChange.setJourneyType(tripDto.getJourneyType());
    tripChange.setChangeType("CREATE");
    tripChange.setNewVntSeq(tripDto.getNodeList());
    addTripChange(tripChange);
  }

  /**
   * The journey id comes from the NonTrip's own id. setOldVntSeq2 sorts vntList in place, so the
   * caller's list order changes.
   */
  public void addTripDeleted(NonTrip endNt, List<VehicleNodeTracking> vntList) {
    VehicleTrackingChangeRequest2 tripChange = new VehicleTrackingChangeRequest2();
    tripChange.setJourneyId(endNt.getId());
    tripChange.setJourneyType(endNt.getJourneyType());
    tripChange.setChangeType("DELETE");
    tripChange.setOldVntSeq2(vntList);
    addTripChange(tripChange);
  }

  /**
   * Copies whatever id this request holds at the moment of the call. With IDENTITY generation the
   * id is only filled once the row is inserted. A change added before then keeps a null requestId,
   * since it is not updated afterwards.
   */
  public void addTripChange(VehicleTrackingChangeRequest2 tripChange) {
    if (null == tripChanges) {
      this.tripChanges = new ArrayList<VehicleTrackingChangeRequest2>();
    }
    tripChange.setRequestId(id);
    tripChanges.add(tripChange);
  }

  /**
   * Journey id and type come from oldDto only. Both node lists are sorted in place while they are
   * serialized.
   */
  public void addTripChange(LinehaulTripDto oldDto, LinehaulTripDto newDto) {
    VehicleTrackingChangeRequest2 tripChange = new VehicleTrackingChangeRequest2();
    tripChange.setJourneyId(oldDto.getJourneyId());
    tripChange.setJourneyType(oldDto.getJourneyType());
    tripChange.setChangeType("EDIT");
    tripChange.setOldVntSeq(oldDto.getNodeList());
    tripChange.setNewVntSeq(newDto.getNodeList());
    addTripChange(tripChange);
  }
}
