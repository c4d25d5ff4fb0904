package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * All fields start as null, including the pilot list and the boxed numbers. Readers must handle
 * null rather than assume zero or an empty list.
 */
@Getter
@Setter
public class PlannedTripTrackingDTO extends BasicTripTrackingDTO {

    private List<BasicPilotInfoDTO> allocatedPilots;

    // the placement time of the truck
    private Long placementTimestamp;

    private String placementStatus;

    private String status;

    private Long deltaStatus;

    // the trip id of on going line haul trip
    private Long ongoingLineHaulTripId;

    // the client code of on going line haul trip
    private String ongoingLineHaulTripClientCode;

    // the destination CWH code of on going line haul trip
    private String ongoingLineHaulDestinationCWH;

    // the destination CWH address of on going line haul trip
    private String ongoingLineHaulDestinationCWHAddress;

}
