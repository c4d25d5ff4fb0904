/*
 * Adds dispatch and billing status lists to the shared trip criteria.
 */
package com.dortavik.prime.billing.retail.dto;

import java.beans.ConstructorProperties;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * This all-args constructor takes only the two status lists; inherited criteria must be set
 * through setters, and there is no builder.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"dispatchStatus", "billingStatus"})))
public class RetailTripBookFilterDTO extends RetailTripBookBaseFilterDTO {
  private List<String> dispatchStatus;
  private List<String> billingStatus;
}
