/*
 * Lombok-generated mutable holder grouping trip book ids by billing state alongside address-update
 * id lists and flags.
 */
package com.dortavik.prime.billing.helper.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Data
public class RuleApplicabilityHelper {

  /**
   * Linked map keeps billing states in insertion order; each state collects its trip book ids.
   */
  private MultiValueMap<String, Long> billingStateToTripBookIds =
      new LinkedMultiValueMap<String, Long>();

  private List<Long> mailingAddressUpdateList = new ArrayList<>();

  private List<Long> billingAddressUpdateList = new ArrayList<>();

  /**
   * No default, so it stays null until set.
   */
  private Boolean mailingAddressEnabled;

  private String invoiceGroup;
}
