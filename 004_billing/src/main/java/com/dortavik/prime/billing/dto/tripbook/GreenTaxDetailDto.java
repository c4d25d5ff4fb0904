/*
 * Holds a green tax entry's id, contract and route applicability flags, entry type and charge
 * amount as a detail section, with Lombok-generated getters, setters and all-fields constructor.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.cms.constants.GreenTaxEntryType;
import com.dortavik.prime.billing.enums.FieldPropertySection;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class GreenTaxDetailDto extends BasicDetailDto {

  private Long id;

  private Boolean contractApplicability;

  private Boolean routeApplicability;

  private GreenTaxEntryType entryType;

  private BigDecimal charges;

  /**
   * Tags the object with the green tax section's names and a clear missing flag and value; the
   * Lombok all-fields constructor skips this body.
   */
  public GreenTaxDetailDto() {
    this.setSectionName(FieldPropertySection.GREEN_TAX_SECTION.getSectionName());
    this.setDisplayName(FieldPropertySection.GREEN_TAX_SECTION.getDisplayName());
    this.setDataMissing(false);
    this.setValue(null);
  }
}
