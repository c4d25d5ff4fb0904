/*
 * Record of one vehicle's visit to a node on a journey, with GPS, actual, departure and closing
 * timestamps and the duty type. Lombok supplies accessors, a builder and both constructors, so
 * instances can be built field by field or decoded from JSON.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * Jackson skips JSON properties that have no matching field here, instead of failing the whole
 * decode.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class VehicleNodeTrackingDetentionAllowanceDto {
  private Long id;
  private JourneyType journeyType;
  private Long journeyId;
  private NodeType nodeType;
  private Long nodeId;
  private Integer stopSequence;
  private DateTime gpsInTimestamp;
  private DateTime gpsOutTimestamp;
  private DateTime createdTimestamp;
  private DateTime departureTimestamp;
  private DateTime closedTimestamp;
  private Long createdBy;
  private Integer maxSequence;
  private String vehicleNumber;
  private DateTime actualInTimestamp;
  private DateTime actualOutTimestamp;
  private VehicleDutyType vehicleDutyType;
}
