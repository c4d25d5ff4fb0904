/*
 * Links a vehicle number to a node id and node type, built either through the Lombok builder or
 * through the all-fields constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.athena.utility.enums.NodeType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class PrimeNodeDto {

    private String vehicleNumber;
    private Long nodeId;
    private NodeType nodeType;
}
