/*
 * Mongo document in fsc_diesel_metadata holding the fuel-surcharge diesel settings for a contract
 * and route: applicability, rate derivation, base rate date, period type, specific days, cities
 * and rate source. Lombok supplies the getters, setters and toString. An overloaded equals tells
 * whether a PrimeFscDieselInfoDTO carries the same settings.
 */
package com.dortavik.prime.billing.entity.mongo;

import com.dortavik.cms.constants.DieselRateSource;
import com.dortavik.prime.billing.dto.PrimeFscDieselInfoDTO;
import com.dortavik.prime.billing.enums.DieselBillingPeriodType;
import com.dortavik.prime.billing.enums.DieselBillingRateDerivation;
import com.dortavik.prime.billing.enums.FuelSurchargeApplicability;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Version;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;
import org.springframework.util.CollectionUtils;

@Getter
@Setter
@ToString
@Document(collection = "fsc_diesel_metadata")
public class FscDieselMetadata {

  @Id
  private String id;

  @Field("contract_code")
  private String contractCode;

  @Field("route_code")
  private String routeCode;

  @Field("applicability")
  private FuelSurchargeApplicability fscApplicability;

  @Field("base_diesel_rate_date")
  private Long baseDieselRateDate;

  @Field("derivation")
  private DieselBillingRateDerivation derivation;

  @Field("period_type")
  private DieselBillingPeriodType periodType;

  @Field("specific_days")
  private List<Integer> specificDays;

  @Field("cities")
  private List<String> cities;

  @Field("source")
  private DieselRateSource source;

  /**
   * Spring Data increments this field on each save and rejects a save made with a stale version by
   * throwing an optimistic locking exception.
   */
  @Version
  @Field("version")
  private Long version;

  /**
   * This overloads Object.equals rather than overriding it, so it runs only when the argument is
   * statically a PrimeFscDieselInfoDTO. It compares settings only: id, contractCode, routeCode and
   * version are ignored.
   */
  public boolean equals(PrimeFscDieselInfoDTO dieselInfoDTO) {
    // fscApplicability, derivation, cities and source are compared directly, so they must be
    // non-null on this object. baseDieselRateDate and periodType match when both are null. For
    // specificDays, null and empty count alike, so null against [] matches. Non-empty lists must
    // be equal element by element in order, so [1, 15] matches [1, 15] but not [15, 1].
    return this.fscApplicability.equals(dieselInfoDTO.getFscApplicability())
        && this.derivation.equals(dieselInfoDTO.getDieselBillingRateDerivation())
        && ((this.baseDieselRateDate == null && dieselInfoDTO.getBaseDieselRateDate() == null) ||
        (this.baseDieselRateDate != null && this.baseDieselRateDate
            .equals(dieselInfoDTO.getBaseDieselRateDate())))
        && ((this.periodType == null && dieselInfoDTO.getBillingPeriodType() == null) ||
        (this.periodType != null && this.periodType.equals(dieselInfoDTO.getBillingPeriodType())))
        && ((CollectionUtils.isEmpty(this.specificDays) && CollectionUtils
        .isEmpty(dieselInfoDTO.getSpecificDays())) ||
        (!CollectionUtils.isEmpty(this.specificDays) && this.specificDays
            .equals(dieselInfoDTO.getSpecificDays())))
        && this.cities.equals(dieselInfoDTO.getCities())
        && this.source.equals(dieselInfoDTO.getDieselRateSource());
  }
}
