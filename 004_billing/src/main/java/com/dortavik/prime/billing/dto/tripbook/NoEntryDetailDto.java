/*
 * Carries a trip's no-entry charge: the charge basis, the rate per basis unit, how many no-entry
 * instances occurred and the resulting charges. Each instance sits under the no-entry section's
 * name and display name.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.enums.FieldPropertySection;
import com.dortavik.prime.billing.enums.NoEntryChargeBasis;

import java.math.BigDecimal;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Builder
@Getter
@Setter
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
public class NoEntryDetailDto extends BasicDetailDto {
  Long id;
  NoEntryChargeBasis chargeBasis;
  BigDecimal ratePerChargeBasis;
  /**
   * Counts occurrences as a whole number, while the rate and charges are BigDecimal amounts.
   */
  Integer noEntryInstances;
  BigDecimal charges;

  public NoEntryDetailDto() {
    this.setSectionName(FieldPropertySection.NO_ENTRY_SECTION.getSectionName());
    this.setDisplayName(FieldPropertySection.NO_ENTRY_SECTION.getDisplayName());
    this.setDataMissing(false);
    this.setValue(null);
  }
}
