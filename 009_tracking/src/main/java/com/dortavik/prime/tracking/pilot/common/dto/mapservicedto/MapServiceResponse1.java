/*
 * Holds a map service reply: fuel cost, distance in meters, toll cost and the returned route as
 * NodeDto objects.
 */
package com.dortavik.prime.tracking.pilot.common.dto.mapservicedto;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Setter
@Getter
public class MapServiceResponse1 {
    private Long avg_fuel_cost;
    private Long distance_meters;
    private Long toll_non_toll_cost;
    private List<NodeDto> route;
}
