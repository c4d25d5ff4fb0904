/*
 * Represents one tracked stop of a vehicle at a node, with its planned arrival and departure and
 * shallow copies of the stops before and after it. The three-argument constructor turns a window
 * of three trip-level VehicleNodeTrackingDto entries into this form, copying the dry-run flag only
 * from the middle one. Neighbours go through the six-argument constructor, so their own links stay
 * null. Equality and hashing rest on id and node, so instances can serve as set members and map
 * keys.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "node", "eta", "etd",
    "clientCode", "isPlacementDryRun", "doubleDriverRoute", "maxPilots", "laneId",
    "previousTracking", "nextTracking", "orderedNodes"})))
@NoArgsConstructor
public class VehicleNodeTrackingDTO {

  Long id;
  NodeDto node;
  DateTime eta;
  DateTime etd;
  String clientCode;
  // Field initialisers run in every constructor, so these defaults hold unless a caller passes or
  // sets other values.
  boolean isPlacementDryRun = false;
  boolean doubleDriverRoute = false;
  int maxPilots = 1;
  Long laneId;
  VehicleNodeTrackingDTO previousTracking;
  VehicleNodeTrackingDTO nextTracking;
  List<VehicleNodeTrackingDto> orderedNodes = new ArrayList<>();

  public VehicleNodeTrackingDTO(Long id, NodeDto node, DateTime eta, DateTime etd, Long laneId,
      String clientCode) {
    this.id = id;
    this.node = node;
    this.eta = eta;
    this.etd = etd;
    this.clientCode = clientCode;
    this.laneId = laneId;
    this.nextTracking = null;
    this.previousTracking = null;
  }

  public VehicleNodeTrackingDTO(VehicleNodeTrackingDto previousTracking,
      VehicleNodeTrackingDto currentTracking, VehicleNodeTrackingDto nextTracking) {
    this.id = currentTracking.getId();
    this.node = currentTracking.getNode();
    this.eta = currentTracking.getEta();
    this.etd = currentTracking.getEtd();
    this.clientCode = currentTracking.getClientCode();
    this.laneId = currentTracking.getLaneId();
    // A null flag from the source counts as false.
    this.isPlacementDryRun =
        currentTracking.getIsTripPlacementDryRun() == null ? false
            : currentTracking.getIsTripPlacementDryRun();
    if (nextTracking != null) {
      // The copy carries only identity, timing, lane and client; its own links and flags keep
      // their defaults, so the chain stops one step away from this stop.
      this.nextTracking = new VehicleNodeTrackingDTO(
          nextTracking.getId(),
          nextTracking.getNode(),
          nextTracking.getEta(),
          nextTracking.getEtd(),
          nextTracking.getLaneId(),
          nextTracking.getClientCode()
      );
    } else {
      this.nextTracking = null;
    }
    if (previousTracking != null) {
      this.previousTracking = new VehicleNodeTrackingDTO(
          previousTracking.getId(),
          previousTracking.getNode(),
          previousTracking.getEta(),
          previousTracking.getEtd(),
          previousTracking.getLaneId(),
          previousTracking.getClientCode()
      );
    } else {
      this.previousTracking = null;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof VehicleNodeTrackingDTO)) {
      return false;
    }
    VehicleNodeTrackingDTO c = (VehicleNodeTrackingDTO) o;
    // Equality uses only id and node. Either may be null.
    return Objects.equals(this.id, c.id)
        && Objects.equals(this.node, c.node);
  }

  @Override
  public int hashCode() {
    // Every instance with a null id shares this one hash, which agrees with equals, where two null
    // ids can still be equal.
    if (this.id == null) {
      return new HashCodeBuilder(3, 5).hashCode();
    }

    // The hash takes the node's id and type rather than the whole node.
    return new HashCodeBuilder(3, 5).append(this.id)
        .append(this.node.getNodeId())
        .append(this.node.getNodeType())
        .hashCode();
  }
}
