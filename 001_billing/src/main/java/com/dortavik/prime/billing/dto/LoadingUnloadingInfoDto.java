/*
 * Holds the loading and unloading charge settings for one client warehouse, keyed by its id and
 * code. Lombok's FieldDefaults makes every field private and Lombok generates the accessors,
 * builder and constructors.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.prime.billing.enums.LoadingUnloadingChargeType;
import com.dortavik.prime.billing.enums.LoadingUnloadingUomType;

import java.math.BigDecimal;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@FieldDefaults(level= AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class LoadingUnloadingInfoDto {

  Long cwhId;
  String cwhCode;
  LoadingUnloadingUomType uomType;
  LoadingUnloadingChargeType chargeType;
  /**
   * Rates and fixed charges use BigDecimal, which keeps exact decimal amounts; both stay null
   * unless set.
   */
  BigDecimal uomRate;
  BigDecimal fixedCharges;
}
