/*
 * Mutable location-history record whose Lombok annotations generate getters, setters, toString, a
 * builder and both constructors, with no validation of any field.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.athena.utility.enums.NodeType;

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
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class LocationHistoryDto {
    private String pitstop;
    private Long vehicleNodeTrackingId;
    private NodeType nodeType;
    /**
     * Joda-Time timestamps; nothing here requires either one to be set or arrival to come before
     * departure.
     */
    private DateTime arrival;
    private DateTime departure;
    private Long etat;
    private Long atat;
    private String address;
}
