/*
 * Pairs GST applicability results for billing and mailing addresses under an id; @Data generates
 * accessors.
 */
package com.dortavik.prime.billing.dto;

import lombok.Data;

@Data
public class RuleApplicabilityWrapper {
  GstRuleApplicabilityDto billingAddressResult;
  GstRuleApplicabilityDto mailingAddressResult;
  private String id;
  private boolean mailingAddressEnabled;

}
