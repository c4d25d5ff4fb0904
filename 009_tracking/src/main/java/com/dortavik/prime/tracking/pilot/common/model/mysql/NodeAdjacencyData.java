/*
 * Stores a distance in kilometres between a start and an end node, each named by type and id, plus
 * a hash key and the creator's id. Unlike HopPolyline, every setter writes only its own field, so
 * nothing here recomputes hashKey when the endpoints change.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "node_adjacency_data")
public class NodeAdjacencyData {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  /**
   * Uses the same start_end_node_hash column name as HopPolyline; the caller sets it and must keep
   * it matching the four endpoint fields.
   */
  @Column(name = "start_end_node_hash")
  private String hashKey;

  @Column(name = "start_node_id")
  private Long startNodeId;

  /**
   * Stored by constant name, so reordering NodeType is harmless but renaming a constant leaves
   * existing rows unreadable.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "start_node_type")
  private NodeType startNodeType;

  @Column(name = "end_node_id")
  private Long endNodeId;

  @Enumerated(EnumType.STRING)
  @Column(name = "end_node_type")
  private NodeType endNodeType;

  /**
   * Kilometres as a Double, while HopPolyline keeps metres as a Long; convert before comparing the
   * two.
   */
  @Column(name = "distance_in_kms")
  private Double distance;

  @Column(name = "created_by")
  private Long createdBy;

  public Long getId() {
    return id;
  }

  public String getHashKey() {
    return hashKey;
  }

  public Long getStartNodeId() {
    return startNodeId;
  }

  public NodeType getStartNodeType() {
    return startNodeType;
  }

  public Long getEndNodeId() {
    return endNodeId;
  }

  public NodeType getEndNodeType() {
    return endNodeType;
  }

  public Double getDistance() {
    return distance;
  }

  public Long getCreatedBy() {
    return createdBy;
  }

  public void setId(final Long id) {
    this.id = id;
  }

  public void setHashKey(final String hashKey) {
    this.hashKey = hashKey;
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

  public void setCreatedBy(final Long createdBy) {
    this.createdBy = createdBy;
  }
}
