/*
 * Holds one payout component's transaction id, amount, category and name, filled either through
 * the Lombok builder or from a PilotPayoutComponent model via from. getCategoryDto pairs category
 * and name into a CategoryDto, the same key type the arrears computation services return from
 * getCategory.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PilotPayoutComponentPOJO {

  private Long payoutTransactionId;
  private Double amount;
  private ComponentCategory componentCategory;
  private ComponentName componentName;

  /**
   * Builds a new CategoryDto on every call from the current fields, so changes made through the
   * setters show up; either field may be null if it was never set.
   */
  public CategoryDto getCategoryDto() {
    return new CategoryDto(componentCategory, componentName);
  }

  public static PilotPayoutComponentPOJO from(PilotPayoutComponent component) {
    return PilotPayoutComponentPOJO.builder()
        .payoutTransactionId(component.getPayoutTransactionId()).amount(component.getAmount())
        .componentCategory(component.getComponentCategory())
        .componentName(component.getComponentName()).build();
  }
}
