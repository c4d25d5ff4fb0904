/*
 * Computes the arrears per-day hardship amount by evaluating a SpEL expression carried in the
 * single filtered payout reference. compute validates the IncentivePerDayHardshipDto, turns duty
 * milliseconds into hours and passes distances, wait times and the CWH flag to calculateAmount.
 * calculateAmount exposes them as expression variables and registers the static amount method as
 * #amount. amount removes excess waiting from duty hours, picks the PS or CWH rates, and combines
 * duty-cycle and distance amounts. compute then caps and filters the result.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentivePerDayHardshipDto;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.CollectionUtils;

@Slf4j
public class ArrearsPerDayHardshipComputationService
    extends ArrearsComponentComputationService {

  private static final CategoryDto categoryDto = new CategoryDto(
      ComponentCategory.ARREARS, ComponentName.PER_DAY_HARDSHIP);

  /**
   * If the slab list, PS distance rate, max wait or actual-wait list is null, or if an hours list
   * and its rate list differ in size, an error is logged and both amounts stay 0.0 before
   * rounding. On the computing path, the sectional wait list, doneCwhDuty and the selected rates
   * must be non-null, since they are unboxed or streamed.
   */
  public static Double amount(List<Double> hoursList, List<Double> hoursRateList, List<Double> cwhHoursList, List<Double> cwhHoursRateList, List<Integer> fixedSlabList, Double PSDistanceDrivenRate, Double PSDryRunDistanceDrivenRate, Double cwhDistanceDrivenRate, Double cwhDryRunDistanceDrivenRate, Double maxPSWaitTime, Double tripDistance, Double dryRunDistance, Double dutyHours, List<Long> actualPSWaitTime, List<Double> sectionalPSWaitTime, Boolean doneCwhDuty,Boolean isPSTelescopicDays, Boolean isCwhTelescopicDays ){
    Double dutyDistanceAmount = 0.0;
    Double dutyCycleAmount = 0.0;
    if(null != fixedSlabList && null != PSDistanceDrivenRate && hoursList.size() == hoursRateList.size() && cwhHoursList.size() == cwhHoursRateList.size() && null!= maxPSWaitTime && null != actualPSWaitTime){
      // Each actual wait is in milliseconds and is converted to hours. Only the part above
      // maxPSWaitTime counts: with a max of 2.0, waits of 3 h and 1 h add 1.0.
      Double excessiveAwayWaitTime = actualPSWaitTime.stream().map(hrInMs -> ((double)hrInMs)/(1000 * 60 * 60)).filter(x -> x> maxPSWaitTime).mapToDouble(y->(y-maxPSWaitTime)).sum();
      Double sectionalExcessivePSWaitTime = sectionalPSWaitTime.stream().reduce(Double::sum).orElse(0.0);
      // Sectional waits are already in hours and are subtracted in full. For example, 10 duty
      // hours minus 1.0 excess minus 0.5 sectional leaves 8.5 hours for the slab lookup.
      Double finalDutyHours = dutyHours - excessiveAwayWaitTime - sectionalExcessivePSWaitTime;
      // false selects the PS hour slabs, rates, distance rates and telescopic flag, and true
      // selects the CWH set.
      if(!doneCwhDuty){
        dutyCycleAmount = getPerDayHardshipAmount(hoursList, hoursRateList, fixedSlabList, finalDutyHours, isPSTelescopicDays);
        dutyDistanceAmount = tripDistance * PSDistanceDrivenRate + dryRunDistance * PSDryRunDistanceDrivenRate;
      }else{
        dutyCycleAmount = getPerDayHardshipAmount(cwhHoursList, cwhHoursRateList, fixedSlabList, finalDutyHours, isCwhTelescopicDays);
        dutyDistanceAmount = tripDistance * cwhDistanceDrivenRate + dryRunDistance * cwhDryRunDistanceDrivenRate;
      }
    }else{
      log.error("Error occurred while evaluating per day hardship. Please check expression");
    }
    return roundOffToNearestTen(maxSlabAmount(dutyDistanceAmount, dutyCycleAmount));
  }

  @Override
  public Optional<Double> compute(List<PayoutReference> arrearsReferences) {
    List<PayoutReference> references = getPayoutReferences(arrearsReferences);
    Double amount = 0.0;
    Double maxAmount = Double.MAX_VALUE;
    // Zero references or several references give 0.0 with no cap.
    if(!CollectionUtils.isEmpty(references) && references.size() == 1) {
      IncentivePerDayHardshipDto referenceData = (IncentivePerDayHardshipDto) references.get(0)
              .getReferenceData();
      Boolean doneMtrfDuty = referenceData.getDoneMtrfDuty() == null ? Boolean.FALSE : referenceData.getDoneMtrfDuty();
      maxAmount = referenceData.getMaxValue() != null
              ? referenceData.getMaxValue().doubleValue() : Double.MAX_VALUE;
      if (referenceData.getActualReportTimestamp() != null &&
              null != referenceData.getTripDistanceInKm() && null != referenceData.getDutyHrsInMillis() && null != referenceData.getExpression()
          && null != referenceData.getDryRunDistance() && !doneMtrfDuty) {
        // Duty milliseconds become hours, so 36000000 ms is passed as 10.0. The wait lists and the
        // CWH flag are passed on unchecked.
        amount = calculateAmount(referenceData.getExpression(), referenceData.getTripDistanceInKm(), (double)(referenceData.getDutyHrsInMillis())/(1000*60*60), referenceData.getActualPSWaitTimeInMillis(), referenceData.getSectionalExcessivePSWaitTimeInHrs(), referenceData.getDryRunDistance(), referenceData.getDoneCwhDuty() );
      }
    }
    return filterAmount(capAmount(amount,maxAmount));
  }

  private Double calculateAmount(String expression, Double tripDistanceInKm, Double dutyHours, List<Long> actualPSWaitTime, List<Double> sectionalPSWaitTime, Double dryRunDistance, Boolean doneCwhDuty) {
    Double amount = 0.0;
    try {
      ExpressionParser parser = new SpelExpressionParser();
      StandardEvaluationContext context = new StandardEvaluationContext();
      context.setVariable("tripDistance", tripDistanceInKm);
      context.setVariable("dryRunDistance", dryRunDistance);
      context.setVariable("dutyHours", dutyHours);
      context.setVariable("actualPSWaitTime", actualPSWaitTime);
      context.setVariable("sectionalPSWaitTime", sectionalPSWaitTime);
      context.setVariable("doneCwhDuty", doneCwhDuty);
      context.registerFunction("amount", ArrearsPerDayHardshipComputationService.class.getDeclaredMethod("amount", new Class[]{List.class, List.class, List.class, List.class, List.class, Double.class, Double.class, Double.class, Double.class, Double.class, Double.class, Double.class, Double.class, List.class, List.class, Boolean.class, Boolean.class, Boolean.class}));

      // Only NoSuchMethodException is caught here, so parse or evaluation errors from the
      // expression propagate out of compute.
      amount = parser.parseExpression(expression).getValue(context, Double.class);
    } catch (NoSuchMethodException ex) {
      log.error("calculateAmount exception in Per Day Hardship computation service", ex);
    }
    return amount;
  }

  @Override
  CategoryDto getCategory() {
    return categoryDto;
  }
}
