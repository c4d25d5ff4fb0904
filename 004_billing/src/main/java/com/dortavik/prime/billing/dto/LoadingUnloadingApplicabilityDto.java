/*
 * Mutable Lombok bean with builder that carries separate applicability settings for loading
 * charges and unloading charges.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.prime.billing.enums.LoadingUnloadingChargeApplicability;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Builder
public class LoadingUnloadingApplicabilityDto {

  /**
   * Both fields use the same enum type and stay null when built through the no-args constructor or
   * left unset in the builder.
   */
  private LoadingUnloadingChargeApplicability loadingChargeApplicability;
  private LoadingUnloadingChargeApplicability unloadingChargeApplicability;

}
