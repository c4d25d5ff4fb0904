/*
 * Carries a trip's tracking charge line, with its applicability text, rate and charge, labelled
 * with the tracking charges section.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.enums.FieldPropertySection;

import java.math.BigDecimal;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * This class has no Lombok toString, unlike the other section rows, so printing it shows Object's
 * default class name and hash instead of its fields.
 */
@Builder
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
public class TrackingChargesDetailDto extends BasicDetailDto {
  Long id;
  String applicability;
  BigDecimal rate;
  BigDecimal charge;

  public TrackingChargesDetailDto() {
    this.setSectionName(FieldPropertySection.TRACKING_CHARGES_SECTION.getSectionName());
    this.setDisplayName(FieldPropertySection.TRACKING_CHARGES_SECTION.getDisplayName());
    this.setDataMissing(false);
    this.setValue(null);
  }
}
