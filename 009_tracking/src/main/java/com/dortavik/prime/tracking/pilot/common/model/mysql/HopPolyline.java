/*
 * Persists one hop between two nodes with its road distance, travel time and optional endpoint
 * coordinates. The node setters write the start or end type and id, then recompute
 * startEndNodeHash, so the stored hash follows the endpoints. One constructor builds a row from a
 * distance-info DTO with full node objects and coordinates. The other builds it from a
 * polyline-info DTO with bare node types and ids. A static comparator orders hops by distance.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.maps.common.model.replicagoogle.LatLng;
import com.dortavik.prime.tracking.pilot.common.dto.GoogleDistanceInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.PolylineInfoDto;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;

import java.io.Serializable;
import java.util.Comparator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Entity
@Table(name = "hop_polyline")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class HopPolyline extends NodeHop implements Serializable {

  private static final long serialVersionUID = 1_654_060_144_667L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "start_end_node_hash")
  private String startEndNodeHash;

  @Column(name = "start_latitude")
  private Double startLatitude;

  @Column(name = "start_longitude")
  private Double startLongitude;

  @Column(name = "end_latitude")
  private Double endLatitude;

  @Column(name = "end_longitude")
  private Double endLongitude;

  @Column(name = "last_updated_timestamp")
  private DateTime lastUpdatedTimestamp;

  @Column(name = "delta_millis")
  private Long deltaMillis;

  @Column(name = "distance_in_meters")
  private Long distanceInMeters;

  /**
   * JPA calls this just before an update is flushed, so each change refreshes the timestamp; it
   * does not fire on insert, which is why both constructors set the timestamp themselves.
   */
  @PreUpdate
  protected void onUpdate() {
    lastUpdatedTimestamp = DateTime.now();
  }

  /**
   * Start is set before end, so the first hash computation sees an unset end; the later setEndNode
   * call recomputes it with both endpoints. A null DTO, node or LatLng argument throws
   * NullPointerException.
   */
  public HopPolyline(final GoogleDistanceInfoDto distanceInfoDto, final IPrimeNode startNode,
      final IPrimeNode endNode, final LatLng startLatLng, final LatLng endLatLng) {
    setStartNode(startNode);
    setEndNode(endNode);
    setDistanceInMeters(distanceInfoDto.getDistanceInMeters());
    setDeltaMillis(distanceInfoDto.getDurationInMillis());
    setLastUpdatedTimestamp(DateTime.now());
    setStartLatLng(startLatLng);
    setEndLatLng(endLatLng);
  }

  /**
   * Takes node types and ids directly and sets no coordinates, leaving the four latitude and
   * longitude fields untouched.
   */
  public HopPolyline(final PolylineInfoDto polylineInfoDto, final NodeType startNodeType,
      final Long startNodeId, final NodeType endNodeType, final Long endNodeId) {
    setStartNode(startNodeType, startNodeId);
    setEndNode(endNodeType, endNodeId);
    setDistanceInMeters(polylineInfoDto.getDistanceInMeters());
    setDeltaMillis(polylineInfoDto.getDurationInMillis());
    setLastUpdatedTimestamp(DateTime.now());
  }

  public void setStartNode(final IPrimeNode node) {
    setStartNode(node.getNodeType(), node.getNodeId());
  }

  /**
   * Recomputing the hash here keeps startEndNodeHash in step whenever the start endpoint changes
   * through this method.
   */
  public void setStartNode(final NodeType startNodeType, final Long startNodeId) {
    setStartNodeType(startNodeType);
    setStartNodeId(startNodeId);
    updateStartEndNodeHash();
  }

  public void setEndNode(final IPrimeNode node) {
    setEndNode(node.getNodeType(), node.getNodeId());
  }

  public void setEndNode(final NodeType EndNodeType, final Long EndNodeId) {
    setEndNodeType(EndNodeType);
    setEndNodeId(EndNodeId);
    updateStartEndNodeHash();
  }

  /**
   * Delegates to the static getStartEndNodeHash with the four current endpoint fields; call it
   * again after changing any of them by another route.
   */
  public void updateStartEndNodeHash() {
    this.startEndNodeHash = HopPolyline
        .getStartEndNodeHash(startNodeType, startNodeId, endNodeType, endNodeId);
  }

  public void setStartLatLng(final LatLng startLatLng) {
    setStartLatitude(startLatLng.lat);
    setStartLongitude(startLatLng.lng);
  }

  public void setEndLatLng(final LatLng endLatLng) {
    setEndLatitude(endLatLng.lat);
    setEndLongitude(endLatLng.lng);
  }

  /**
   * Subtracts distances and casts to int, giving ascending order: 1200 m against 800 m yields 400,
   * so the 1200 m hop sorts after. A null distance throws NullPointerException on unboxing.
   */
  public static Comparator<HopPolyline> getDistanceComparator() {
    return new Comparator<HopPolyline>() {
      @Override
      public int compare(final HopPolyline h1, final HopPolyline h2) {
        return (int) (h1.getDistanceInMeters() - h2.getDistanceInMeters());
      }
    };
  }

}
