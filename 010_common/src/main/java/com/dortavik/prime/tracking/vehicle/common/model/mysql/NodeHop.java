/*
 * Holds the typed start and end node of a hop as mapped columns that subclasses inherit, and
 * defines hop identity by those four values alone. equals compares them field by field and
 * hashCode hashes the joined key string, so hops with the same endpoints are equal and hash alike.
 * Static helpers build that key, or a LIKE pattern covering any end id, for repository queries.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;

import java.util.Objects;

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
   * Copies type and id from each node; a null node throws NullPointerException.
   */
  public NodeHop(IPrimeNode startNode, IPrimeNode endNode) {
    this.startNodeType = startNode.getNodeType();
    this.startNodeId = startNode.getNodeId();

    this.endNodeType = endNode.getNodeType();
    this.endNodeId = endNode.getNodeId();
  }

  @Override
  public int hashCode() {
    return getStartEndNodeHash(this.startNodeType, this.startNodeId, this.endNodeType,
        this.endNodeId).hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof NodeHop)) {
      return false;
    }
    NodeHop other = (NodeHop) obj;
    return Objects.equals(this.startNodeType, other.getStartNodeType())
        && Objects.equals(this.startNodeId, other.getStartNodeId())
        && Objects.equals(this.endNodeType, other.getEndNodeType())
        && Objects.equals(this.endNodeId, other.getEndNodeId());
  }

  public static String getStartEndNodeHash(NodeType startNodeType, Long startNodeId,
      NodeType endNodeType, Long endNodeId) {
    // Joins the string forms with underscores, e.g. start type T, id 5, end type U, id 9 gives
    // T_5_U_9; a null part appears as "null".
    return startNodeType + "_" + startNodeId + "_" + endNodeType + "_" + endNodeId;
  }

  public static String getStartEndNodeHashLike(NodeType startNodeType, Long startNodeId,
      NodeType endNodeType) {
    // Keeps the key's prefix but puts the wildcard % in place of the end id, so a LIKE query finds
    // hops from one start node to any node of the end type.
    return startNodeType + "_" + startNodeId + "_" + endNodeType + "_" + "%";
  }

  public static String getStartEndNodeHash(IPrimeNode startNode, IPrimeNode endNode) {
    return getStartEndNodeHash(startNode.getNodeType(), startNode.getNodeId(), endNode.getNodeType(),
        endNode.getNodeId());
  }
}
