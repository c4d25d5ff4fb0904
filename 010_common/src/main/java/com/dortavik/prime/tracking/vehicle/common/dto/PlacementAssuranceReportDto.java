/*
 * Holds the same placement fields in a report-ready shape: the journey id is a Long, every
 * timestamp is a String, and location history, vehicle status and eta are added. Its all-field
 * constructor follows declaration order, so moving a field reorders the arguments.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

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
public class PlacementAssuranceReportDto {

    private Long journeyId;

    private String tripCode;

    private String hubCode;

    private String comments;

    private String clientCode;

    private String routeName;

    private String previousVehicleNumber;

    private String currentVehicleNumber;

    private String previousPlacementTimestamp;

    private String finalPlacementTimestamp;

    private String lastUpdatedPlanningTime;

    private String actualPlacementTime;

    private String tripStartTimestamp;

    private String tripEndTimestamp;

    private String placementDelayReason;

    private String placementDelayAdditionalReason;

    private String locationHistory;

    private String vehicleStatus;

    private String eta;

}
