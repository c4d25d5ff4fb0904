package com.dortavik.prime.tracking.vehicle.common.dto;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The all-args constructor takes all eleven fields in declaration order, so swapping two String
 * fields still compiles but mislabels values.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class VehicleTripDetailDto {

    private BigInteger lineHaulId;

    private String clientRouteName;

    private String routeName;

    private String vehicleNumber;

    private String vehicleType;

    private String clientCode;

    private String commodityNature;

    private Float minTemperature;

    private Float maxTemperature;

    private String via;
    private BigInteger vehiclePlanningId;


}
