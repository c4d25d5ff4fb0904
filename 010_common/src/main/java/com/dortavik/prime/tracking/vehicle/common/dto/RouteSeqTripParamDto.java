package com.dortavik.prime.tracking.vehicle.common.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Which trips a route sequence rule applies to; an empty field does not restrict.
 */
@Setter
@Getter
public class RouteSeqTripParamDto {

    private List<String> clientCodes;

    private List<String> vehicleTypes;

}
