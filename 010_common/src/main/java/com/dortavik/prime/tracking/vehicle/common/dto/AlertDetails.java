/*
 * Serializable alert payload carrying an order's route and its trip milestone times. Jackson skips
 * unknown properties when reading and leaves null fields out when writing; Lombok supplies the
 * accessors, builder and constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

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
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AlertDetails implements Serializable {

  private String orderId;

  private String fromCity;

  private String toCity;

  private DateTime placementTime;

  private DateTime loadingStartTime;

  private DateTime unloadingStartTime;

  private DateTime closedTime;

  private DateTime stoppageStartTime;

  private DateTime stoppageEndTime;

  /**
   * Builds a fresh copy instead of changing this one. Every field carries over except the stoppage
   * window, which restarts at the given time with its end cleared, so an earlier end is never
   * paired with the new start.
   */
  public AlertDetails withStoppageStartTime(DateTime newStoppageStartTime) {
    return AlertDetails
        .builder()
        .orderId(orderId)
        .fromCity(fromCity)
        .toCity(toCity)
        .placementTime(placementTime)
        .loadingStartTime(loadingStartTime)
        .unloadingStartTime(unloadingStartTime)
        .closedTime(closedTime)
        .stoppageStartTime(newStoppageStartTime)
        .stoppageEndTime(null)
        .build();
  }
}
