/*
 * Payload with a pilot id, an amount, two hub codes and an activity id, built through Lombok;
 * unknown JSON properties are skipped on deserialisation.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PilotTripAdvanceNotificationDto {

  private Long pilotId;
  private Double amount;
  private String hubCode;
  private String nextHubCode;
  private Long activityId;
}
