/*
 * Groups a vehicle number with a list of tracking entries and a tentative id into one serializable
 * message, built through Lombok's builder or setters and readable by Jackson.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Unknown JSON properties are skipped rather than failing deserialization.
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrackingChangeDto implements Serializable {

  private static final long serialVersionUID = -6822038559475903680L;
  private String vehicleNumber;
  /**
   * Left null unless set.
   */
  private List<TrackingDto> trackings;
  private Long tentativeVntId;
}
