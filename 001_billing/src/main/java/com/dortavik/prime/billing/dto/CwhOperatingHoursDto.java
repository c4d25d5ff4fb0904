/*
 * Holds one day's start and end time as boxed longs, built through Lombok's builder or the
 * constructor.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.prime.billing.enums.DayOfTheWeek;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@NoArgsConstructor
@Getter
@Setter
public class CwhOperatingHoursDto {

  private DayOfTheWeek day;

  private Long startTime;

  private Long endTime;

  /**
   * Lets bean tools such as Jackson match the properties day, startTime and endTime to the
   * constructor arguments by name.
   */
  @ConstructorProperties({"day", "startTime", "endTime"})
  public CwhOperatingHoursDto(DayOfTheWeek day, Long startTime, Long endTime) {
    this.day = day;
    this.startTime = startTime;
    this.endTime = endTime;
  }
}
