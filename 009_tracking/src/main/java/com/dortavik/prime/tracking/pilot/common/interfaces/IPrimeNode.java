/*
 * Identifies a node by type and id, with a null-aware equality check, a type:id hash string and a
 * factory for a NodeDto.
 */
package com.dortavik.prime.tracking.pilot.common.interfaces;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;

public interface IPrimeNode {

  NodeType getNodeType();

  Long getNodeId();

  static boolean equals(IPrimeNode n1, IPrimeNode n2) {
    if (n1 == null || n2 == null) {
      return false;
    }
    // A null node id on n1 throws NullPointerException.
    return n1.getNodeType() == n2.getNodeType() && n1.getNodeId().equals(n2.getNodeId());
  }

  /**
   * Kept out of JSON; a type whose string form is T with id 7 gives "T:7".
   */
  @JsonIgnore
  default String getNodeHash() {
    return getNodeType() + ":" + getNodeId();
  }

  static NodeDto getPrimeNode(NodeType type, Long nodeId) {
    return new NodeDto(nodeId, type);
  }
}
