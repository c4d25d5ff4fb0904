/*
 * Carries a GST applicability value and a state as strings; Jackson skips unknown JSON properties
 * instead of failing deserialization.
 */
package com.dortavik.prime.billing.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GstApplicabilityDTO {

  private String gstApplicability;

  private String state;

}
