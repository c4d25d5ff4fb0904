/*
 * Describes one GST rule by id and rule code, scoped to a state and address hash, with Jackson
 * ignoring unknown JSON fields.
 */
package com.dortavik.prime.billing.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class GstRuleApplicabilityDto {

  private String id;
  private String gstApplicability;
  private String state;
  private String addressHash;
  private String ruleCode;

  /**
   * Primitive flags default to false when absent from JSON or not set through the builder.
   */
  private boolean segregateInvoice;
  private boolean groupInvoice;

  private String invoiceGroupBy;
  private String invoiceGroupByValue;
}
