/*
 * Computes the arrears incentive for single-driver trips on double-driver routes from a single
 * IncentiveDoubleDriverDto reference. It pays the base rate once for each trip that allows a
 * single driver, then caps the total at the reference's max value and passes it through
 * filterAmount.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.IncentiveDoubleDriverDto;

import java.util.List;
import java.util.Optional;

import org.springframework.util.CollectionUtils;

public class ArrearsDoubleDriverComputationService extends ArrearsComponentComputationService {

  private static final CategoryDto categoryDto = new CategoryDto(ComponentCategory.ARREARS, ComponentName.DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER);

  @Override
  public Optional<Double> compute(List<PayoutReference> existingReferences) {
    List<PayoutReference> references = getPayoutReferences(existingReferences);
    Double amount = 0.0;
    Double maxAmount = Double.MAX_VALUE;

    if (!CollectionUtils.isEmpty(references) && references.size() == 1) {
      final IncentiveDoubleDriverDto doubleDriverDto = (IncentiveDoubleDriverDto) references.get(0).getReferenceData();
      final Boolean doneMtrfDuty = doubleDriverDto.getDoneMtrfDuty() == null ? Boolean.FALSE : doubleDriverDto.getDoneMtrfDuty();
      maxAmount = doubleDriverDto.getMaxValue() != null ? doubleDriverDto.getMaxValue().doubleValue(): Double.MAX_VALUE;

      // Example: three trips, two of which allow a single driver, with a base rate of 500 on an
      // eligible duty with no MTRF duty give 1000 before the cap; an empty trip list gives 0.0.
      if (!CollectionUtils.isEmpty(doubleDriverDto.getTripInfos())) {
        for (IncentiveDoubleDriverDto.TripInfo tripInfo : doubleDriverDto.getTripInfos()) {
          // The distance, duty-cycle and MTRF checks do not depend on the trip, so they pass for
          // every counted trip or for none.
          if (isIncentiveApplicable(tripInfo) &&
              isDutyEligibleForIncentiveToBePaid(doubleDriverDto.getTotalDistanceInKm(),
                  doubleDriverDto.getMinDistance(),
                  doubleDriverDto.getDutyCycleHrs(),
                  doubleDriverDto.getMinDutyCycle()) &&
              !doneMtrfDuty) {
            amount += doubleDriverDto.getBaseRate().doubleValue();
          }
        }
      }
    }
    return filterAmount(capAmount(amount, maxAmount));
  }

  /**
   * Only the trip's single-driver flag is read to decide applicability.
   */
  private boolean isIncentiveApplicable(final IncentiveDoubleDriverDto.TripInfo section) {
    return Boolean.TRUE.booleanValue() == section.isSingleDriverAllowed();
  }

  @Override
  public CategoryDto getCategory() {
    return categoryDto;
  }
}
