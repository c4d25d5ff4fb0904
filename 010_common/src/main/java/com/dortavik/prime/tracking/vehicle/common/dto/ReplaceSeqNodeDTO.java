/*
 * Describes one node of a rule's replace sequence by type, id and searchSeqIndex, filled through
 * setters.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.athena.utility.enums.NodeType;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class ReplaceSeqNodeDTO {

    private Integer searchSeqIndex;

    private NodeType nodeType;

    private Long nodeId;

}
