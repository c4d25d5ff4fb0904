/*
 * Reports a trip accept or reject outcome as a success flag, an error message and the next
 * available time, which is kept as a plain string.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.beans.ConstructorProperties;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@Builder
public class TripAcceptRejectResponseDto {

  /**
   * Boxed Boolean, so an unset result stays null rather than false.
   */
  private Boolean success;

  private String errorMessage;

  private String nextAvailableTime;

  @ConstructorProperties({"success", "errorMessage", "nextAvailableTime"})
  public TripAcceptRejectResponseDto(Boolean success, String errorMessage, String nextAvailableTime) {
    this.success = success;
    this.errorMessage = errorMessage;
    this.nextAvailableTime = nextAvailableTime;
  }
}
