/*
 * Carries one multiple pickup/delivery charge entry: its id, applicability, rate, additional CWH
 * codes and total charges.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.enums.FieldPropertySection;
import com.dortavik.prime.billing.enums.MultiplePickupDeliveryApplicability;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class MultiplePickupDeliveryDetailDto extends BasicDetailDto {

  private Long id;
  private MultiplePickupDeliveryApplicability applicability;
  private BigDecimal rate;
  private List<String> additionalCwhCodes;
  private BigDecimal totalCharges;

  /**
   * Only this constructor labels the object with the charge section's names; the Lombok all-args
   * constructor sets just the five fields above and skips these setters.
   */
  public MultiplePickupDeliveryDetailDto() {
    setSectionName(FieldPropertySection.MULTIPLE_PICKUP_DELIVERY_CHARGE_SECTION.getSectionName());
    setDisplayName(FieldPropertySection.MULTIPLE_PICKUP_DELIVERY_CHARGE_SECTION.getDisplayName());
    setDataMissing(false);
    setValue(null);
  }
}
