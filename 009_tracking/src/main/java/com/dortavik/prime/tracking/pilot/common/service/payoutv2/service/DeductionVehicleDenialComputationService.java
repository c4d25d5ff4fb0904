/*
 * Charges the vehicle denial penalty from VEHICLE_DENIAL references. The result goes to the
 * parent's capAmount together with the reference's maximum, which defaults to Double.MAX_VALUE
 * when absent.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.DeductionVehicleDenialDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;

public class DeductionVehicleDenialComputationService extends DeductionComponentComputationService {

  /**
   * Shared by every instance as the only value getCategory returns.
   */
  private static final CategoryDto categoryDto = new CategoryDto(ComponentCategory.DEDUCTION,
      ComponentName.VEHICLE_DENIAL_PENALTY);

  @Override
  public Double getAmountFromReference(PayoutReference reference) {
    Double referenceAmount = 0.0;
    Double maxAmount = Double.MAX_VALUE;

    if (reference.getReferenceType().equals(ReferenceType.VEHICLE_DENIAL)) {
      DeductionVehicleDenialDto referenceData = (DeductionVehicleDenialDto) reference
          .getReferenceData();
      maxAmount =
          referenceData.getMaxValue() != null ? referenceData.getMaxValue() : Double.MAX_VALUE;
      // The base rate is charged only when it is present, both the actual and expected report
      // timestamps are set, and the denial flag is true. Any missing piece, or another reference
      // type, leaves the amount at 0.0.
      if (referenceData.getBaseRate() != null && referenceData.getActualReportTimestamp() != null
          && referenceData.getExpectedReportTimestamp() != null && referenceData
          .getVehicleDenial()) {
        referenceAmount = (double) referenceData.getBaseRate();
      }
    }

    return capAmount(referenceAmount, maxAmount);
  }

  @Override
  CategoryDto getCategory() {
    return categoryDto;
  }

}
