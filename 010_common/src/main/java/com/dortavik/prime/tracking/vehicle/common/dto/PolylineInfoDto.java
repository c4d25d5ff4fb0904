/*
 * Carries a route's encoded overview and fine polylines, their decoded coordinate lists, and its
 * total duration and distance; Lombok generates the accessors, constructors and builder.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.google.maps.model.LatLng;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/* Used to send polyline details */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PolylineInfoDto {

  private String overviewPolyline;

  private List<LatLng> decodedOverviewPolyline;

  private String finePolyline;

  private List<LatLng> decodedFinePolyline;
  /* milliseconds */
  private Long durationInMillis;
  /* meters */
  private Long distanceInMeters;
}
