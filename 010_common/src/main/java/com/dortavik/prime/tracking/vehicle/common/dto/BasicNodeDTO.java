/*
 * Plain mutable holder pairing a node id with its NodeType, with Lombok generating getters,
 * setters, toString, a builder and no-arg and all-args constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.athena.utility.enums.NodeType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BasicNodeDTO {
    private Long nodeId;
    private NodeType nodeType;
}
