package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.athena.utility.enums.NodeType;

import lombok.Getter;
import lombok.Setter;

/**
 * One node of a route sequence rule's search sequence.
 */
@Setter
@Getter
public class SearchSeqNodeDTO {

    private NodeType nodeType;

    private Long nodeId;

}
