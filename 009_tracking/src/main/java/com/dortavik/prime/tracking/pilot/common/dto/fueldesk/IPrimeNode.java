/*
 * Identifies a node by its type and id, with null-aware equality, a string key and a way to build
 * a NodeDto.
 */
package com.dortavik.prime.tracking.pilot.common.dto.fueldesk;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;

public interface IPrimeNode {

    NodeType getNodeType();

    Long getNodeId();

    /**
     * Returns false if either side is null, even when both are; the first node's id must not be
     * null.
     */
    static boolean equals(IPrimeNode n1, IPrimeNode n2) {
        if (n1 == null || n2 == null) {
            return false;
        }
        return n1.getNodeType() == n2.getNodeType() && n1.getNodeId().equals(n2.getNodeId());
    }

    /**
     * Key identifying the node by its type and id.
     */
    @JsonIgnore
    default String getNodeHash() {
        // Joins the type and id with a colon, so a node with id 42 gets a key ending in ":42".
        return this.getNodeType() + ":" + this.getNodeId();
    }

    /**
     * NodeDto takes the id first and the type second.
     */
    static NodeDto getPrimeNode(NodeType type, Long nodeId) {
        return new NodeDto(nodeId, type);
    }
}
