/*
 * Carries a source and destination pair, each given as an id with a type string, plus a count for
 * each end. Plain accessors hold the values as given. Every field, counts included, is a boxed or
 * reference type, so any of them may be null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.simulation;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * The generated constructor takes fields in declaration order: id and type for the source, id and
 * type for the destination, then the two counts. Because the two ids share a type, as do the two
 * type strings and the two counts, swapping either pair still compiles.
 */
@AllArgsConstructor
@NoArgsConstructor
public class SectionDistribution {
    Long sourceNodeId;
    String sourceNodeType;
    Long destinationNodeId;
    String destinationNodeType;
    Long sourceCount;
    Long destinationCount;

    public Long getSourceNodeId() {
        return sourceNodeId;
    }

    public String getSourceNodeType() {
        return sourceNodeType;
    }

    public Long getDestinationNodeId() {
        return destinationNodeId;
    }

    public String getDestinationNodeType() {
        return destinationNodeType;
    }

    public Long getSourceCount() {
        return sourceCount;
    }

    public Long getDestinationCount() {
        return destinationCount;
    }

    public void setSourceNodeId(final Long sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }

    public void setSourceNodeType(final String sourceNodeType) {
        this.sourceNodeType = sourceNodeType;
    }

    public void setDestinationNodeId(final Long destinationNodeId) {
        this.destinationNodeId = destinationNodeId;
    }

    public void setDestinationNodeType(final String destinationNodeType) {
        this.destinationNodeType = destinationNodeType;
    }

    public void setSourceCount(final Long sourceCount) {
        this.sourceCount = sourceCount;
    }

    public void setDestinationCount(final Long destinationCount) {
        this.destinationCount = destinationCount;
    }
}
