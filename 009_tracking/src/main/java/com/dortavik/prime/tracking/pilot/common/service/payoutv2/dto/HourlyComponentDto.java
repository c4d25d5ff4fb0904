/*
 * An hourly payout component whose constructor reorders category, amount and isEditable into the
 * superclass's argument order.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import lombok.Builder;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class HourlyComponentDto extends ComponentDto {

  @Builder
  public HourlyComponentDto(CategoryDto category, Double amount, Boolean isEditable) {
    super(amount, isEditable, category);
  }
}
