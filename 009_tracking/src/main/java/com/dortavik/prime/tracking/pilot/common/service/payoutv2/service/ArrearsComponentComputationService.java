/*
 * Base class for arrears payout components. It wraps each subclass's compute(List) result into a
 * ComponentComputationResult and sums uploaded amounts for the subclass's category. It also
 * provides static slab helpers that turn a distance or duty-hour value into money using parallel
 * lists. In those lists, slabsList holds boundaries that must be ascending for the first-match
 * search to find the enclosing slab, rateList[i-1] is the rate for the slab ending at
 * slabsList[i], and the last rate prices anything beyond the final boundary.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutUploadComponentDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.ComponentComputationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public abstract class ArrearsComponentComputationService extends ComponentComputationService {

    @Override
    public ComponentComputationResult compute(Double currentTxnAmount,
        List<PayoutReference> existingReferences) {
        // The current transaction amount is ignored, an empty subclass result becomes 0.0, and
        // arrears never carry anything forward.
        Optional<Double> amount = compute(existingReferences);
        return ComponentComputationResult.builder()
            .amount(amount.isPresent() ? amount.get() : 0.0)
            .carryForwardInfoList(new ArrayList<>())
            .build();
    }

    /**
     * Sums the amounts of the references left by getPayoutReferences whose CategoryDto equals this
     * subclass's category. Every remaining reference must carry a PayoutUploadComponentDto, or the
     * cast fails.
     */
    public Optional<Double> getAmountByUploadReferences(List<PayoutReference> uploadReferences) {
        List<PayoutReference> referenceData = getPayoutReferences(uploadReferences);
        double amount = 0;
        for (PayoutReference reference : referenceData) {
            PayoutUploadComponentDto uploadComponentDto = (PayoutUploadComponentDto) reference.getReferenceData();
            if (uploadComponentDto.getCategoryDto().equals(getCategory())) {
                amount += uploadComponentDto.getAmount();
            }
        }
      return filterAmount(amount);
    }

    /**
     * Telescopic flat amount: a value inside a slab earns that slab's flat rate, and a value past
     * the last boundary earns the last slab's rate plus the excess times the last rate. With slabs
     * [0,10,20] and rates [100,200], 15 gives 200, 25 gives 200 + 5*200 = 1200, and 0 matches
     * index 0 and gives 0.0.
     */
    public static Double calculateAmount(List<Double> slabsList, List<Double> rateList, Double dutyCycleValue) {
        Double firstMaxDistanceMatch = slabsList.stream()
                .filter(distance -> distance >= dutyCycleValue)
                .findFirst()
                .orElse(slabsList.get(slabsList.size() - 1));

        if (dutyCycleValue <= firstMaxDistanceMatch && slabsList.indexOf(firstMaxDistanceMatch) > 0) {
            return rateList.get(slabsList.indexOf(firstMaxDistanceMatch) - 1);
        } else if (slabsList.indexOf(firstMaxDistanceMatch) > 0) {
            Double remainingDistance = dutyCycleValue - firstMaxDistanceMatch;
            return rateList.get(slabsList.indexOf(firstMaxDistanceMatch) - 1)
                    + remainingDistance * rateList.get(rateList.size() - 1);
        } else {
            return 0.0d;
        }
    }

    /**
     * Prices the whole value at one per-unit rate. That is the enclosing slab's rate, or the last
     * rate when the value is past the final boundary or at or below the first. With slabs
     * [0,10,20] and rates [5,8], 15 gives 8*15 = 120 and 25 gives 25*8 = 200.
     */
    public static Double calculateWithinSlabAmount(List<Double> slabsList, List<Double> rateList, Double dutyCycleValue) {
        Double firstMaxDistanceMatch = slabsList.stream()
                .filter(distance -> distance >= dutyCycleValue)
                .findFirst()
                .orElse(slabsList.get(slabsList.size() - 1));

        if (dutyCycleValue <= firstMaxDistanceMatch && slabsList.indexOf(firstMaxDistanceMatch) > 0) {
            Double amount = rateList.get(slabsList.indexOf(firstMaxDistanceMatch) - 1) * dutyCycleValue;
            return amount;
        } else {
            Double amount = dutyCycleValue * rateList.get(rateList.size() - 1);
            return amount;
        }
    }

    /**
     * Per-day amount from duty hours. Non-telescopic days hand both the enclosing slab's flat rate
     * and hours times the last rate to maxSlabAmount. Telescopic days use a flat rate for slab
     * indexes listed in fixedSlabList and a per-hour slab rate otherwise, charging hours past the
     * final boundary at the last rate.
     */
    static Double getPerDayHardshipAmount(List<Double> hoursList, List<Double> hoursRateList, List<Integer> fixedSlabList, Double finalDutyHours, Boolean isTelescopicDays) {
        Double firstMaxHours = hoursList.stream().filter(hours -> hours >= finalDutyHours).findFirst().orElse(hoursList.get(hoursList.size() - 1));
        int index = hoursList.indexOf(firstMaxHours);
        Double dutyCycleAmount;
        if (!isTelescopicDays) {
            Double telescopicAmount = index > 0 ? hoursRateList.get(index - 1) : 0.0;
            Double scalarAmount = finalDutyHours * hoursRateList.get(hoursRateList.size() - 1);
            dutyCycleAmount = maxSlabAmount(telescopicAmount, scalarAmount);
        } else if (index > 0 && fixedSlabList.contains(index)) {
            if (finalDutyHours <= firstMaxHours) {
                dutyCycleAmount = hoursRateList.get(index - 1);
            } else {
                double remainingHours = finalDutyHours - firstMaxHours;
                dutyCycleAmount = hoursRateList.get(index - 1) + remainingHours * hoursRateList.get(hoursRateList.size() - 1);
            }
        } else if (index > 0) {
            if (finalDutyHours <= firstMaxHours) {
                dutyCycleAmount = finalDutyHours * hoursRateList.get(index - 1);
            } else {
                // Hours up to the last boundary use that slab's rate and the excess uses the last
                // rate: slabs [0,8,12] with rates [50,60] and 14 hours give 60*12 + 2*60 = 840.
                double remainingHours = finalDutyHours - firstMaxHours;
                dutyCycleAmount = hoursRateList.get(index - 1) * firstMaxHours + remainingHours * hoursRateList.get(hoursRateList.size() - 1);
            }
        } else {
            dutyCycleAmount = finalDutyHours * hoursRateList.get(hoursRateList.size() - 1);
        }
        return dutyCycleAmount;
    }

    /**
     * Progressive amount where each slab's width is charged at its own rate, and fewer than two
     * boundaries yield 0.0. With slabs [0,10,30] and rates [2,3], 40 gives getScalarAmount(30) =
     * 10*2 + 20*3 = 80, plus 10*3 for the excess, so 110.
     */
    public static Double calculateScalarAmount(List<Double> slabsList, List<Double> rateList, Double dutyCycleValue) {
        Double amount = 0.0;
        if (slabsList.size() > 1) {
            Double firstMaxDistanceMatch = slabsList.stream()
                    .filter(distance -> distance >= dutyCycleValue)
                    .findFirst()
                    .orElse(slabsList.get(slabsList.size() - 1));
            if (dutyCycleValue <= firstMaxDistanceMatch) {
                amount = getScalarAmount(slabsList, rateList, dutyCycleValue);
            } else {
                Double remainingDistance = dutyCycleValue - firstMaxDistanceMatch;
                amount = getScalarAmount(slabsList, rateList, firstMaxDistanceMatch)
                        + remainingDistance * rateList.get(rateList.size() - 1);
            }
        }
        return amount;
    }

    /**
     * Walks the slab widths in order, charging a full width while enough distance remains and the
     * leftover at the current rate. It stops once distance reaches zero or below, so 15 over slabs
     * [0,10,30] with rates [2,3] gives 20 + 5*3 = 35.
     */
    private static Double getScalarAmount(List<Double> slabsList, List<Double> rateList, Double distance) {
        double amount = 0;
        for (int i = 1; i < slabsList.size(); i++) {
            Double slabDistance = slabsList.get(i) - slabsList.get(i - 1);
            if (distance >= slabDistance) {
                amount = amount + slabDistance * rateList.get(i - 1);
                distance = distance - slabDistance;
            } else {
                amount = amount + distance * rateList.get(i - 1);
                distance = distance - slabsList.get(i);
            }
            if (distance <= 0) {
                break;
            }
        }
        return amount;
    }

  /**
   * Eligible when distance reaches minDistance or the duty cycle, converted from milliseconds to
   * hours (7,200,000 ms is 2.0), reaches minDutyCycle. Any null argument makes the duty
   * ineligible.
   */
  Boolean isDutyEligibleForIncentiveToBePaid(Double totalDistance, Double minDistance, Long dutyCycleMillis, Long minDutyCycle) {
    if ((totalDistance != null) && (minDistance != null) && (dutyCycleMillis != null) && (minDutyCycle != null)) {
      return ((totalDistance >= minDistance) || (dutyCycleMillis / (1000.0 * 60 * 60)) >= minDutyCycle);
    } else {
      return false;
    }
  }
}
