/*
 * Bundles a list of DrivingBehaviourAppDto entries with a TripPerformanceStatus and a text
 * summary. Lombok supplies the builder, accessors and empty constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.app.TripPerformanceStatus;

import java.beans.ConstructorProperties;
import java.util.List;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@NoArgsConstructor
@Getter
@Setter
@ToString
public class TripPerformanceDto {

  /**
   * The list is stored as given. The builder, getter and setter all take this field name, although
   * the element type is DrivingBehaviourAppDto.
   */
  private List<DrivingBehaviourAppDto> drivingBehaviourDtoList;

  private TripPerformanceStatus status;

  private String summary;

  @ConstructorProperties({"drivingBehaviourDtoList", "status", "summary"})
  public TripPerformanceDto(List<DrivingBehaviourAppDto> drivingBehaviourDtoList, TripPerformanceStatus status,
      String summary) {
    this.drivingBehaviourDtoList = drivingBehaviourDtoList;
    this.status = status;
    this.summary = summary;
  }
}
