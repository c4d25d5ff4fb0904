/*
 * Returns fuel-tracking data for one stop: the same fields as the request plus nodeName and
 * nodeAddress, with a nested FuelNodeTrackingDto, and it implements IPrimeNode. Lombok supplies
 * accessors, toString, both constructors and a builder.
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
public class FuelNodeTrackingResponseDto implements IPrimeNode{
    private Long vntId;
    private JourneyType journeyType;
    private Long journeyId;
    private Long nodeId;
    private String nodeCode;
    private String nodeName;
    private String nodeAddress;
    private NodeType nodeType;
    private Integer stopSequence;
    private DateTime eta;
    private DateTime etd;
    private DateTime actualInTimestamp;
    private DateTime actualOutTimestamp;
    /**
     * Because this is a boxed Boolean, Lombok names its getter getIsNodeVisited, and it may be
     * null.
     */
    private Boolean isNodeVisited;
    private double distanceKms;
    private Double expectedFuelValueLts;
    private FuelNodeTrackingDto fuelNodeTrackingDto;

}
