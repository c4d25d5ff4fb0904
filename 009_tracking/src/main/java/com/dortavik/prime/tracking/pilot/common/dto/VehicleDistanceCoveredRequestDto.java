/*
 * Asks for the distance a vehicle source has covered from a start date. The names in
 * ConstructorProperties are positional, so they must keep the field order.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"sourceId", "startDate"})))
@NoArgsConstructor
@Setter
@JsonIgnoreProperties
public class VehicleDistanceCoveredRequestDto {

  private String sourceId;

  private DateTime startDate;

}
