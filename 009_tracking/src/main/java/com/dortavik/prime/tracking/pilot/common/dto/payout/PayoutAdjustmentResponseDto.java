/*
 * Pairs a pilot id with a Boolean status, made empty or through the two-argument constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import java.beans.ConstructorProperties;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class PayoutAdjustmentResponseDto {

  Long pilotId;

  /**
   * Boxed, so it can be null besides true and false.
   */
  Boolean status;

  /**
   * Parameter names let tools that read this annotation, such as Jackson, bind pilotId and status
   * here.
   */
  @ConstructorProperties({"pilotId", "status"})
  public PayoutAdjustmentResponseDto(Long pilotId, Boolean status) {
    this.pilotId = pilotId;
    this.status = status;
  }
}
