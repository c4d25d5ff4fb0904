/*
 * Groups a list of incidental charge entries under one detail section tagged with the incidental
 * charge section's names.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.enums.FieldPropertySection;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class IncidentalChargeDetailDto extends BasicDetailDto {

  private List<IncidentalChargeDto> incidentalChargeDtos;

  /**
   * Only this constructor sets the section names, missing flag and value.
   */
  public IncidentalChargeDetailDto() {
    this.setSectionName(FieldPropertySection.INCIDENTAL_CHARGE_SECTION.getSectionName());
    this.setDisplayName(FieldPropertySection.INCIDENTAL_CHARGE_SECTION.getDisplayName());
    this.setDataMissing(false);
    this.setValue(null);
  }
}
