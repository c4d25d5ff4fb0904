package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;
import org.springframework.data.mongodb.core.geo.GeoJsonPoint;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@NoArgsConstructor
@Setter
public class TripConfirmationDto implements Serializable {

  private static final long serialVersionUID = 1654059779198L;
  private GeoJsonPoint placementLocation;
  private DateTime placementTimestamp;

  /**
   * Vehicle number of vehicle to which order is being placed
   */
  @NotNull
  private String vehicleNumber;

  /**
   * Line haul trip id of trip to which order is being placed
   */
  @NotNull
  private Long lineHaulTripId;

  private DateTime acceptByTime;

  private String loadingCity;

  private String unloadingCity;

  /**
   * Jackson builds instances through this constructor. acceptByTime is not a parameter, so it is
   * filled through its setter, and unknown fields are ignored.
   */
  @JsonCreator
  public TripConfirmationDto(@JsonProperty("latitude") Double latitude,
      @JsonProperty("longitude") Double longitude,
      @JsonProperty("placementTimestamp") DateTime placementTimestamp,
      @JsonProperty("vehicleNumber") String vehicleNumber,
      @JsonProperty("lineHaulTripId") Long lineHaulTripId,
      @JsonProperty("loadingCity") String loadingCity,
      @JsonProperty("unloadingCity") String unloadingCity) {

    this.placementTimestamp = placementTimestamp;
    this.vehicleNumber = vehicleNumber;
    this.lineHaulTripId = lineHaulTripId;
    this.loadingCity = loadingCity;
    this.unloadingCity = unloadingCity;
    // Longitude goes in as the point's x and latitude as its y. A missing latitude or longitude
    // throws a NullPointerException when it is unboxed here.
    this.placementLocation = new GeoJsonPoint(longitude, latitude);
  }
}
