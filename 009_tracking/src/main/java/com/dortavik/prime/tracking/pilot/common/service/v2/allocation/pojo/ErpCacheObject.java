/*
 * Serializable pair of an onboarding type and a payout type, with Lombok-generated accessors,
 * equality, builder and constructors; marked deprecated.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo;

import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.erp.PayoutType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@Deprecated
public class ErpCacheObject implements Serializable {

  /**
   * A fixed ID keeps serialized instances readable after compatible changes to the class.
   */
  private static final long serialVersionUID = 5668810349372764059L;
  private OnBoardingType onBoardingType;
  private PayoutType payoutType;
}
