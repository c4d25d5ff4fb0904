/*
 * Carries one journey's placement record: identifiers, route and vehicle numbers, the placement
 * and trip timestamps held as BigInteger, and delay reasons. Lombok supplies an empty constructor,
 * an all-field constructor taking arguments in declaration order, accessors and toString.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.math.BigInteger;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class PlacementAssuranceDto {

    private BigInteger journeyId;

    private String tripCode;

    private String hubCode;

    private String comments;

    private String clientCode;

    private String routeName;

    private String previousVehicleNumber;

    private String currentVehicleNumber;

    /**
     * All timestamp fields are boxed, so any of them may be null.
     */
    private BigInteger previousPlacementTimestamp;

    private BigInteger finalPlacementTimestamp;

    private BigInteger lastUpdatedPlanningTime;

    private BigInteger actualPlacementTime;

    private BigInteger tripStartTimestamp;

    private BigInteger tripEndTimestamp;

    private String placementDelayReason;

    private String placementDelayAdditionalReason;

}
