/*
 * Mapped superclass carrying the four columns that identify a directed hop from a start node to an
 * end node, for the entities that extend it. Identity is based on value: equals compares the four
 * fields and requires the exact same runtime class. hashCode hashes the string key from
 * getStartEndNodeHash, so equal hops always hash alike. The static helpers build that key, or a
 * LIKE pattern over it, without needing an instance.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@MappedSuperclass
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class NodeHop {
  @Enumerated(EnumType.STRING)
  @Column(name = "start_node_type")
  protected NodeType startNodeType;

  @Column(name = "start_node_id")
  protected Long startNodeId;

  @Enumerated(EnumType.STRING)
  @Column(name = "end_node_type")
  protected NodeType endNodeType;

  @Column(name = "end_node_id")
  protected Long endNodeId;

  /**
   * Copies type and id from both nodes, so neither node may be null.
   */
  public NodeHop(IPrimeNode startNode, IPrimeNode endNode) {
    this.startNodeType = startNode.getNodeType();
    this.startNodeId = startNode.getNodeId();
    this.endNodeType = endNode.getNodeType();
    this.endNodeId = endNode.getNodeId();
  }

  @Override
  public int hashCode() {
    return getStartEndNodeHash(this.startNodeType, this.startNodeId, this.endNodeType, this.endNodeId)
        .hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NodeHop nodeHop = (NodeHop) o;
    return Objects.equals(endNodeId, nodeHop.endNodeId) && Objects.equals(startNodeId, nodeHop.startNodeId) && Objects.equals(startNodeType, nodeHop.startNodeType) && Objects.equals(endNodeType, nodeHop.endNodeType);
  }

  /**
   * Joins the parts with underscores and writes each enum through its toString; e.g. start type X
   * with id 5 and end type Y with id 9 give "X_5_Y_9". A null part is written as "null".
   */
  public static String getStartEndNodeHash(NodeType startNodeType, Long startNodeId, NodeType endNodeType, Long endNodeId) {
    return startNodeType + "_" + startNodeId + "_" + endNodeType + "_" + endNodeId;
  }

  /**
   * Uses the same prefix as the full key but ends in the SQL LIKE wildcard %, so the pattern
   * matches every end id for one start node and end type.
   */
  public static String getStartEndNodeHashLike(NodeType startNodeType, Long startNodeId, NodeType endNodeType) {
    return startNodeType + "_" + startNodeId + "_" + endNodeType + "_%";
  }

  public static String getStartEndNodeHash(IPrimeNode startNode, IPrimeNode endNode) {
    return getStartEndNodeHash(startNode.getNodeType(), startNode.getNodeId(), endNode.getNodeType(), endNode.getNodeId());
  }
}
