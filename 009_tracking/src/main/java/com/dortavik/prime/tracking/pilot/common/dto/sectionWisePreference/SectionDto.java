/*
 * Identifies a section by its source and destination NodeDto, with equality and hashing defined so
 * instances can act as map keys or set members. Order matters: swapping two unequal nodes gives an
 * object that is not equal to the original.
 */
package com.dortavik.prime.tracking.pilot.common.dto.sectionWisePreference;

import com.dortavik.prime.tracking.common.dto.NodeDto;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.apache.commons.lang.builder.HashCodeBuilder;

import java.util.Objects;

@AllArgsConstructor
@NoArgsConstructor
public class SectionDto {
    NodeDto sourceNode;
    NodeDto destinationNode;
    @Override
    public boolean equals(Object o){
        // A null argument fails this instanceof test and returns false. Subclass instances pass
        // it.
        if(!(o instanceof SectionDto)){
            return false;
        }
        if(o==this) return true;
        SectionDto c = (SectionDto) o;
        return Objects.equals(sourceNode, c.getSourceNode()) && Objects.equals(destinationNode, c.getDestinationNode());
    }


    @Override
    public int hashCode(){
        // Hashes only when both nodes are set, combining their getNodeHash values in
        // source-then-destination order. Otherwise every such instance returns the builder's
        // starting value, 5, so all of them fall into one bucket in hash-based collections.
        if(sourceNode!=null && destinationNode!=null){
            return new HashCodeBuilder(5, 7)
                    .append(sourceNode.getNodeHash())
                    .append(destinationNode.getNodeHash())
                    .hashCode();
        }
        return new HashCodeBuilder(5,7).hashCode();
    }

    public NodeDto getSourceNode() {
        return sourceNode;
    }

    public NodeDto getDestinationNode() {
        return destinationNode;
    }

    public void setSourceNode(final NodeDto sourceNode) {
        this.sourceNode = sourceNode;
    }

    public void setDestinationNode(final NodeDto destinationNode) {
        this.destinationNode = destinationNode;
    }
}
