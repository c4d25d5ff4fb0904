/*
 * Holds a logged vehicle tracking change request, stored in vehicle_tracking_change_request_log.
 * It records the action, reason, input node, journey, the in and out node-tracking ids, an
 * exception text and the vehicle's coordinates. It also gathers, in a non-persisted list, the
 * trip-level child records of type VehicleTrackingChangeRequest2 for created, deleted or edited
 * trips. Each helper builds a child with a change type and node sequence, then passes it to
 * addTripChange(VehicleTrackingChangeRequest2), which stamps it with this request's id.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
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
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "vehicle_tracking_change_request_log")
@Getter
@Setter
@NoArgsConstructor
public class VehicleTrackingChangeRequest extends AbstractEntity {
  private static final long serialVersionUID = 1654060144770L;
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
   * Neither stored with the request nor serialized. It stays null until the first change is added,
   * so readers must handle null.
   */
  @Transient
  private transient List<VehicleTrackingChangeRequest2> tripChanges;

  /**
   * A CREATE change only sets the new sequence; the old one stays null, so its getOldNodeSeq
   * returns an empty list.
   */
  public void addTripCreated(LinehaulTripDto tripDto) {
    VehicleTrackingChangeRequest2 tripChange = new VehicleTrackingChangeRequest2();
    tripChange.setJourneyId(tripDto.getJourneyId());
    tripChange.setJourneyType(tripDto.getJourneyType());
    tripChange.setChangeType("CREATE");
    tripChange.setNewVntSeq(tripDto.getNodeList());
    addTripChange(tripChange);
  }

  /**
   * The journey id and type come from endNt, and the old sequence comes from the entity list,
   * which the setter sorts in place.
   */
  public void addTripDeleted(NonTrip endNt, List<VehicleNodeTracking> vntList) {
    VehicleTrackingChangeRequest2 tripChange = new VehicleTrackingChangeRequest2();
    tripChange.setJourneyId(endNt.getId());
    tripChange.setJourneyType(endNt.getJourneyType());
    tripChange.setChangeType("DELETE");
    tripChange.setOldVntSeq2(vntList);
    addTripChange(tripChange);
  }

  public void addTripChange(VehicleTrackingChangeRequest2 tripChange) {
    if (tripChanges == null) {
      tripChanges = new ArrayList<>();
    }
    // The id is copied when the change is added. If this request has no generated id yet, the
    // child keeps a null requestId.
    tripChange.setRequestId(this.id);
    tripChanges.add(tripChange);
  }

  /**
   * The journey id and type come from oldDto alone. Both DTOs' node lists are sorted in place by
   * the setters.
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
