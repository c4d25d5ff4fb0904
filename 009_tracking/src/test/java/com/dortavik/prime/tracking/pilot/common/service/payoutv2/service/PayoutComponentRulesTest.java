/*
 * Runs several payout v2 computation services directly on hand-built references: duty hours pay,
 * festival bonus, an overflow deduction with carry forward, per-day hardship slabs, CWH detention
 * bonus and temp pilot mileage adherence. Once for the class, the property service behind
 * PayoutConstant is replaced by a mock that answers each lookup with its fourth argument, so the
 * constants resolve to their declared defaults. The reference helper stamps the reference type on
 * both the data and the wrapper before any service reads them.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.CacheablePrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveBaseDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveFestivalDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveMileageDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutPilotDutyDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutReferenceDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.ReferenceData;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PayoutConstant;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.ComponentComputationResult;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** Payout v2 component rules: a duty's hours component, a bonus, and a deduction with carry forward. */
public class PayoutComponentRulesTest {

  private static final long HOUR = 3600_000L;

  /** Property lookups answer the constant's declared default, as with an empty property table. */
  @BeforeClass
  public static void defaultPayoutConstants() {
    // i.getArgument(3) is the fourth argument of getValue, the default value of the looked-up
    // property.
    CacheablePrimePropertyService properties = mock(CacheablePrimePropertyService.class);
    when(properties.getValue(any(), any(), any(), any())).thenAnswer(i -> i.getArgument(3));
    PayoutConstant.CacheablePrimePropertyServiceInjector injector =
        new PayoutConstant.CacheablePrimePropertyServiceInjector();
    ReflectionTestUtils.setField(injector, "cacheablePrimePropertyService", properties);
    // postConstruct is called by hand because no container runs here. @BeforeClass on a static
    // method makes it run once, before any test in the class.
    injector.postConstruct();
  }

  private static PayoutReference reference(Long id, ReferenceType type, ReferenceData data) {
    // The type is written to the data as well as the reference, so both carry the same type.
    data.setReferenceType(type);
    return PayoutReference.builder().id(id).referenceType(type).referenceData(data).build();
  }

  @Test
  public void dutyHoursArePaidAtThePilotsRateOrTheHubDefault() {
    // 7.5 hours is 7 × 3,600,000 + 1,800,000 = 27,000,000 ms, paid at this pilot's own rate of 40.
    PayoutReference withRate = reference(1L, ReferenceType.PILOT_DUTY, PayoutPilotDutyDto.builder()
        .dutyHoursInMillis(7 * HOUR + HOUR / 2).payRate(40F).build());
    PayoutReference withoutRate = reference(2L, ReferenceType.PILOT_DUTY, PayoutPilotDutyDto.builder()
        .dutyHoursInMillis(2 * HOUR).parentHub("BLR").build());
    ArrearsDutyHourComputationService service = new ArrearsDutyHourComputationService();

    // 7.5 h at 40 = 300; without a rate the default entry "default:50" applies: 2 h at 50 = 100.
    assertEquals(Optional.of(300.0), service.compute(Collections.singletonList(withRate)));
    // 300 + 2 × 50 = 400. The rate of 50 for the second duty depends on the property defaults
    // installed by the setup method.
    assertEquals(Optional.of(400.0), service.compute(Arrays.asList(withRate, withoutRate)));
  }

  @Test
  public void festivalBonusPaysTheCwhAmountCappedAndNothingForMtrfDuties() {
    ArrearsFestivalBonusComputationService service = new ArrearsFestivalBonusComputationService();

    // With a CWH duty, the expression picks 500, which the maxValue of 400 caps. Without one it
    // picks 300, and an MTRF duty gives 0.
    assertEquals(Optional.of(400.0), service.compute(festival(true, false)));   // 500 capped at 400
    assertEquals(Optional.of(300.0), service.compute(festival(false, false)));  // transit amount
    assertEquals(Optional.of(0.0), service.compute(festival(true, true)));      // MTRF duty
  }

  /**
   * Distance, duty cycle and their minimums are the same in all three cases, so only the two duty
   * flags change the result.
   */
  private static List<PayoutReference> festival(boolean doneCwhDuty, boolean doneMtrfDuty) {
    return Collections.singletonList(reference(3L, ReferenceType.FESTIVAL_INCENTIVE,
        IncentiveFestivalDto.builder().expression("#amount(300, 500, #doneCwhDuty)")
            .doneCwhDuty(doneCwhDuty).doneMtrfDuty(doneMtrfDuty).maxValue(400F)
            .totalDistanceInKm(120.0).minDistance(100.0).dutyCycleMillis(5 * HOUR).minDutyCycle(8L)
            .actualReportTimestamp(DateTime.now()).build()));
  }

  @Test
  public void overflowDeductionTakesWhatTheTransactionCoversAndCarriesTheRest() {
    List<PayoutReference> overflows = Arrays.asList(
        reference(10L, ReferenceType.OVERFLOW, PayoutReferenceDto.builder().amountToBeDeducted(60.0).build()),
        reference(11L, ReferenceType.OVERFLOW, PayoutReferenceDto.builder().amountToBeDeducted(70.0).build()));

    // 60 + 70 = 130 is owed but only 100 is available. The first overflow takes its 60, the second
    // takes 40, and its remaining 30 is carried forward under reference id 11.
    ComponentComputationResult result = new DeductionOverflowComputationService().compute(100.0, overflows);

    assertEquals(Double.valueOf(100.0), result.getAmount());
    assertEquals(1, result.getCarryForwardInfoList().size());
    assertEquals(Double.valueOf(30.0), result.getCarryForwardInfoList().get(0).getCarryForwardAmount());
    assertEquals(Long.valueOf(11L), result.getCarryForwardInfoList().get(0).getReferenceId());
  }

  @Test
  public void perDayHardshipAtOrBelowTheFirstSlabIsPaidAtTheLastRate() {
    // 6 h falls in the first slab (up to 8 h): no band below it, so 6 h at the last rate 50 = 300.
    assertEquals(Double.valueOf(300.0), ArrearsComponentComputationService.getPerDayHardshipAmount(
        Arrays.asList(8.0, 12.0), Arrays.asList(500.0, 50.0), Collections.emptyList(), 6.0, false));
  }

  @Test
  public void cwhBonusWithoutHubAmountsPaysNothingForAWflDetention() {
    // A HashSet holds the three detentions, so the computation must not rely on their order. The
    // three empty lists leave only the 100 and 40 passed in to price them.
    Set<Pair<DetentionType, Long>> detentions = new HashSet<>(Arrays.asList(
        Pair.of(DetentionType.LOADING, 1L), Pair.of(DetentionType.WFL, 2L),
        Pair.of(DetentionType.TOUCHING, 3L)));

    // Loading 100 + touching 40; the WFL detention adds nothing.
    assertEquals(Double.valueOf(140.0), ArrearsCwhBonusComputationService.amount(
        Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), 100.0, 40.0,
        detentions));
  }

  @Test
  public void tempPilotMileageSkipsASectionWithoutScores() {
    // Only the first section has a score map. The second section, with 10,000 m, has none.
    Map<DrivingBehavior, Float> scores = new HashMap<>();
    scores.put(DrivingBehavior.OVER_SPEEDING, 5F);
    scores.put(DrivingBehavior.VOLATILITY, 7F);
    scores.put(DrivingBehavior.VEHICLE_IDLING, 8F);
    IncentiveMileageDto mileage = IncentiveMileageDto.builder()
        .baseDto(IncentiveBaseDto.builder().baseRate(1F).totalDistanceInKm(120.0).minDistance(100.0)
            .dutyCycleMillis(5 * HOUR).minDutyCycle(8L).build())
        .sectionInfos(Arrays.asList(
            IncentiveMileageDto.SectionInfo.builder().distanceInMetres(50_000L).rate(2F).scoreMap(scores).build(),
            IncentiveMileageDto.SectionInfo.builder().distanceInMetres(10_000L).rate(2F).build()))
        .build();
    // The TEMP onboarding type is set through a setter after build. The first section's 50,000 m
    // is the 50 km in the worked sum below.
    mileage.setOnBoardingType(OnBoardingType.TEMP);

    // 1 x 50 km x 2 x 0.7 = 70 for the scored section; the unscored one adds nothing.
    assertEquals(Optional.of(70.0), new ArrearsMileageAdherenceComputationService().compute(
        Collections.singletonList(reference(4L, ReferenceType.INCENTIVE_MILEAGE, mileage))));
  }
}
