/*
 * Persists one routed hop between two typed nodes in the hop_polyline table, with its encoded
 * overview and fine polylines, travel time, distance, update time and a string key built from the
 * four node fields. The two-node setters write the inherited node fields and then rebuild that
 * key, so lookups by key match the stored endpoints. A distance comparator orders hops by length.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;

import java.io.Serializable;
import java.util.Comparator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

/* Represents polyline details of a node hop */
@Getter
@Setter
@Entity
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "hop_polyline")
public class HopPolyline extends NodeHop implements Serializable {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Copy of the endpoints as start type_start id_end type_end id; the inherited single-field
   * setters don't refresh it, so call updateStartEndNodeHash after using them.
   */
  @Column(name = "start_end_node_hash")
  private String startEndNodeHash;

  @Column(name = "polyline", length = 1000000)
  private String polyline;

  @Column(name = "fine_polyline", length = 1000000)
  private String finePolyline;

  @Column(name = "last_updated_timestamp")
  private DateTime lastUpdatedTimestamp;

  /* milliseconds */
  @Column(name = "delta_millis")
  private Long deltaMillis;

  /* meters */
  @Column(name = "distance_in_meters")
  private Long distanceInMeters;

  public void setStartNode(NodeType startNodeType, Long startNodeId) {
    setStartNodeType(startNodeType);
    setStartNodeId(startNodeId);
    updateStartEndNodeHash();
  }

  public void setEndNode(NodeType EndNodeType, Long EndNodeId) {
    setEndNodeType(EndNodeType);
    setEndNodeId(EndNodeId);
    updateStartEndNodeHash();
  }

  public void updateStartEndNodeHash() {
    this.startEndNodeHash =
        getStartEndNodeHash(this.startNodeType, this.startNodeId, this.endNodeType, this.endNodeId);
  }

  public static Comparator<HopPolyline> getDistanceComparator() {
    return new Comparator<HopPolyline>() {
      @Override
      public int compare(HopPolyline h1, HopPolyline h2) {
        // Subtracts the distances and narrows to int, so a shorter first hop sorts first; a null
        // distance throws NullPointerException on unboxing.
        return (int) (h1.getDistanceInMeters() - h2.getDistanceInMeters());
      }
    };
  }
}
