/*
 * Holds one loading or unloading charge for a client warehouse: its code, type, activity,
 * applicability and charge type, plus the unit-of-measure rate, quantity and total charge.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.enums.ClientWarehouseActivityType;
import com.dortavik.prime.billing.enums.ClientWarehouseType;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeApplicability;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeType;
import com.dortavik.prime.billing.enums.LoadingUnloadingUomType;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok generates getters, setters, a builder and both constructors, so the object can be filled
 * by builder or by setters.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class LoadingUnloadingChargeDto {

  private Long id;
  private String cwhCode;
  private ClientWarehouseType cwhType;
  private ClientWarehouseActivityType activityType;
  private LoadingUnloadingChargeApplicability chargeApplicability;
  private LoadingUnloadingChargeType chargeType;
  private LoadingUnloadingUomType uomType;
  private BigDecimal uomRate;
  private Double uomQuantity;
  /**
   * Stored as given; nothing in this class computes it from uomRate and uomQuantity.
   */
  private BigDecimal charges;
}
