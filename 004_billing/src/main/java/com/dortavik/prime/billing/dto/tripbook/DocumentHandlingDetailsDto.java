/*
 * Carries one trip's document handling charge line: its applicability, rate and resulting charge.
 * Each instance is labelled with the document handling charges section from FieldPropertySection.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.enums.FieldPropertySection;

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
public class DocumentHandlingDetailsDto extends BasicDetailDto {
  Long id;
  String applicability;
  BigDecimal rate;
  BigDecimal charge;

  /**
   * Starts the row as not missing data, with a null value. Instances made by the builder skip this
   * and get no section labels.
   */
  public DocumentHandlingDetailsDto() {
    this.setSectionName(FieldPropertySection.DOCUMENT_HANDLING_CHARGES_SECTION.getSectionName());
    this.setDisplayName(FieldPropertySection.DOCUMENT_HANDLING_CHARGES_SECTION.getDisplayName());
    this.setDataMissing(false);
    this.setValue(null);
  }
}
