/*
 * Carries one journey stop's fuel-tracking input: journey and node identity, planned and actual
 * times, the visit flag, distance, expected fuel and a nested FuelNodeTrackingDto. Lombok
 * generates accessors, toString, no-args and all-args constructors, and a builder that goes
 * through the all-args constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.fueldesk;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FuelNodeTrackingRequestDto {
    private Long vntId;
    private JourneyType journeyType;
    private Long journeyId;
    private Long nodeId;
    private String nodeCode;
    private NodeType nodeType;
    private Integer stopSequence;
    private DateTime eta;
    private DateTime etd;
    private DateTime actualInTimestamp;
    private DateTime actualOutTimestamp;
    private Boolean isNodeVisited;
    /**
     * This field is a primitive, so it reads 0.0 rather than null when never set, for example
     * after the six-argument constructor or an empty builder.
     */
    private double distanceKms;
    private Double expectedFuelValueLts;
    private FuelNodeTrackingDto fuelNodeTrackingDto;

    /**
     * Fills only identity, type and the nested DTO, so nodeCode, the sequence, the times, the
     * visit flag and the expected fuel all stay null.
     */
    public FuelNodeTrackingRequestDto(Long vntId,JourneyType journeyType,Long journeyId ,
            Long nodeId,NodeType nodeType,FuelNodeTrackingDto fuelNodeTrackingDto){
        this.vntId=vntId;
        this.journeyType=journeyType;
        this.journeyId=journeyId;
        this.nodeId=nodeId;
        this.nodeType=nodeType;
        this.fuelNodeTrackingDto = fuelNodeTrackingDto;
    }
}
