/*
 * Lombok generates getters, setters, both constructors and a builder, making this a mutable holder
 * for a vehicle's node sequence, its latest exited and entered nodes, its last coordinates and its
 * client, trip and truck-type codes.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class VehicleContextDTO {
    private List<BasicNodeDTO> nodeSequence;
    /**
     * Each latest node is three separately settable fields; nothing here keeps them consistent.
     */
    private Long latestNodeOut;
    private Long latestNodeOutTimestamp;
    private NodeType latestNodeOutType;
    private Long latestNodeIn;
    private Long latestNodeInTimestamp;
    private NodeType latestNodeInType;
    /**
     * Boxed values stay null unless set, as after the no-args constructor.
     */
    private Double latestLatitude;
    private Double latestLongitude;
    private String clientCode;
    private String tripCode;
    private VehicleType truckType;
}
