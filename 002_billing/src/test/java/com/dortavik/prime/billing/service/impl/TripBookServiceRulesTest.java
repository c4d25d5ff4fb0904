/*
 * Checks three billing rules against TripBookServiceImpl. The first is that FSC recalculation
 * payloads cover only trips whose departure falls inside the period, each trip once. The second is
 * that the change log lists only components whose amounts differ by value. The third is that a
 * manually entered fuel surcharge survives processFuelSurcharge as the total. Only the first test
 * stubs the mocked repository; the other two work on plain DTOs and entities.
 */
package com.dortavik.prime.billing.service.impl;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.prime.billing.dto.ChangeLogDTO;
import com.dortavik.prime.billing.dto.FscRecalculationPayload;
import com.dortavik.prime.billing.dto.tripbook.FreightDetailDto;
import com.dortavik.prime.billing.dto.tripbook.GreenTaxDetailDto;
import com.dortavik.prime.billing.dto.tripbook.TripBookDetailDto;
import com.dortavik.prime.billing.entity.mysql.FuelSurchargeDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.FuelSurchargeApplicability;
import com.dortavik.prime.billing.enums.TripSplitType;
import com.dortavik.prime.billing.repository.mysql.TripBookRepository;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Rules the FSC recalculation and change-log jobs rest on.
 */
@RunWith(MockitoJUnitRunner.class)
public class TripBookServiceRulesTest {

  @Mock private TripBookRepository tripBookRepository;

  @InjectMocks private TripBookServiceImpl service;

  @Test
  public void fscPayloadsOnlyForTripsStartedInThePeriod() {
    DateTime from = new DateTime(2024, 3, 1, 0, 0);
    // The period is inclusive: one month minus one millisecond ends at 2024-03-31T23:59:59.999.
    DateTime to = from.plusMonths(1).minusMillis(1);
    // Each row is [id, departure]. Id 1 departs exactly at from and is kept, so the lower bound is
    // inclusive. Id 2 departs one millisecond after to and is dropped. Id 3 appears twice inside
    // the period and is kept once. The second argument is matched with any(), so the test does not
    // fix what the service passes there.
    when(tripBookRepository.findIdAndDepartureByContractCodeIn(eq(Sets.newHashSet("C1")), any(),
        eq(TripSplitType.CHILD))).thenReturn(Arrays.asList(
            new Object[]{1L, from}, new Object[]{2L, to.plusMillis(1)},
            new Object[]{3L, from.plusDays(17)}, new Object[]{3L, from.plusDays(17)}));

    List<FscRecalculationPayload> payloads =
        service.getFscRecalculationPayloads(Sets.newHashSet("C1"), null, from, to);
    // List equality is order-sensitive, so payloads must come out in row order with duplicates
    // removed.
    assertEquals(Arrays.asList(new FscRecalculationPayload(1L), new FscRecalculationPayload(3L)),
        payloads);
  }

  @Test
  public void changeLogListsOnlyChangedComponents() {
    TripBookDetailDto before = new TripBookDetailDto();
    FreightDetailDto freight = new FreightDetailDto();
    freight.setFreightCharge(new BigDecimal("1000"));
    before.setBaseFreightDetails(freight);
    TripBookDetailDto after = new TripBookDetailDto();
    FreightDetailDto sameFreight = new FreightDetailDto();
    // 1000 and 1000.00 differ in scale, so BigDecimal.equals calls them different. Expecting no
    // freight change therefore requires a comparison by value.
    sameFreight.setFreightCharge(new BigDecimal("1000.00"));
    after.setBaseFreightDetails(sameFreight);
    GreenTaxDetailDto greenTax = new GreenTaxDetailDto();
    greenTax.setCharges(new BigDecimal("50"));
    // The before detail has no green tax. The change is reported with old value BigDecimal.ZERO,
    // so a missing component counts as zero.
    after.setGreenTaxDetails(greenTax);

    List<ChangeLogDTO.BillingComponentChangeLog> changes =
        service.getBillingComponentChanges(before, after);
    assertEquals(1, changes.size());
    assertEquals("Green Tax", changes.get(0).getFieldName());
    assertEquals(BigDecimal.ZERO, changes.get(0).getOldValue());
    assertEquals(new BigDecimal("50"), changes.get(0).getNewValue());
  }

  @Test
  public void manualFuelSurchargeIsKeptOnRecalculation() {
    TripBook tripBook = new TripBook();
    tripBook.setFreightType(FreightType.CONTRACTUAL);
    FuelSurchargeDetail fsc = new FuelSurchargeDetail();
    fsc.setTripBook(tripBook);
    fsc.setFuelSurchargeApplicability(
        FuelSurchargeApplicability.APPLICABLE_MANUAL_INPUT_FOR_CUSTOM_CALCULATION);
    // With manual-input applicability the diesel rate of 90 does not recompute the surcharge: the
    // total stays at the entered 123.45.
    fsc.setBillingDieselRate(new BigDecimal("90"));
    fsc.setFuelSurcharge(new BigDecimal("123.45"));
    fsc.processFuelSurcharge();
    assertEquals(new BigDecimal("123.45"), fsc.getTotal());
  }
}
