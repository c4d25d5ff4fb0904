/*
 * Carries a trip's invoice address details: an address hash, the invoice group, the client address
 * record and the billing state. Each instance is labelled with the invoice detail section.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.prime.billing.enums.FieldPropertySection;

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
public class TripAddressDetailDto extends BasicDetailDto {

  /**
   * This row has no id field, unlike the charge section rows in this package.
   */
  String addressHash;
  String invoiceGroup;
  ClientDTO.ClientAddressDTO address;
  String billingState;

  public TripAddressDetailDto() {
    this.setSectionName(FieldPropertySection.INVOICE_DETAIL_SECTION.getSectionName());
    this.setDisplayName(FieldPropertySection.INVOICE_DETAIL_SECTION.getDisplayName());
    this.setDataMissing(false);
    this.setValue(null);
  }
}
