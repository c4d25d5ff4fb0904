/*
 * Pairs a start and an end GeoJsonPoint. The explicit no-argument constructor leaves both points
 * null.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.data.mongodb.core.geo.GeoJsonPoint;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class GeoJsonPointPair {
  GeoJsonPoint startPoint;
  GeoJsonPoint endPoint;

  public GeoJsonPointPair() {
  }
}
