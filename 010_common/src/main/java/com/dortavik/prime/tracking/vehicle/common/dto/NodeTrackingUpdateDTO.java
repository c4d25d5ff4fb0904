/*
 * Carries a vehicle node tracking id, an updated joda-time timestamp, a journey id, a reason and a
 * ticket type. Jackson skips unknown JSON properties while reading it.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@AllArgsConstructor
@NoArgsConstructor
@Getter @Setter
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeTrackingUpdateDTO {

  private Long vehicleNodeTrackingId;

  private DateTime updatedTimestamp;

  private Long journeyId;

  private String reason;

  private String ticketType;
}
