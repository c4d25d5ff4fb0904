/*
 * Holds the diesel fuel-surcharge settings of a contract and route, from applicability and base
 * rate date to rate derivation, billing period and rate source, and is Serializable.
 */
package com.dortavik.prime.billing.dto;

import com.google.common.collect.Lists;
import com.dortavik.cms.constants.DieselRateSource;
import com.dortavik.prime.billing.enums.DieselBillingPeriodType;
import com.dortavik.prime.billing.enums.DieselBillingRateDerivation;
import com.dortavik.prime.billing.enums.FuelSurchargeApplicability;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PrimeFscDieselInfoDTO implements Serializable {

  private String contractCode;
  private String routeCode;
  private FuelSurchargeApplicability fscApplicability;
  private Long baseDieselRateDate;
  private DieselBillingRateDerivation dieselBillingRateDerivation;
  private DieselBillingPeriodType billingPeriodType;
  /**
   * Field initialisers give no-args instances empty mutable lists; the all-args constructor and
   * setters can still store null.
   */
  private List<Integer> specificDays = Lists.newArrayList();
  private List<String> cities = Lists.newArrayList();
  private DieselRateSource dieselRateSource;


}
