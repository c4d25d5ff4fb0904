/*
 * Carries one route's geometry with its duration and distance: each polyline is held both as a
 * string and as a list of LatLng points, in an overview form and a fine form.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.maps.common.model.replicagoogle.LatLng;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class PolylineInfoDto {

    private String overviewPolyline;
    private List<LatLng> decodedOverviewPolyline;
    private String finePolyline;
    private List<LatLng> decodedFinePolyline;
    private Long durationInMillis;
    private Long distanceInMeters;
}
