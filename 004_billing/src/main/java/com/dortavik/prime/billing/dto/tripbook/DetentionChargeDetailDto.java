/*
 * Detention charge section that adds applicability, a calculation type, a BigDecimal rate and a
 * list of DetentionChargeDto entries to the shared detail fields.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.enums.DetentionApplicability;
import com.dortavik.prime.billing.enums.DetentionCalculationType;
import com.dortavik.prime.billing.enums.FieldPropertySection;

import java.math.BigDecimal;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
public class DetentionChargeDetailDto extends BasicDetailDto {
  private DetentionApplicability detentionApplicability;
  private DetentionCalculationType calculationType;
  private BigDecimal detentionRate;
  private List<DetentionChargeDto> detentionChargeDtos;

  /**
   * Labels the object with the detention section's names and clears the missing flag and value;
   * the Lombok all-args constructor takes only the four fields above, so its base fields stay
   * null.
   */
  public DetentionChargeDetailDto() {
    setSectionName(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName());
    setDisplayName(FieldPropertySection.DETENTION_CHARGE_SECTION.getDisplayName());
    setDataMissing(false);
    setValue(null);
  }
}
