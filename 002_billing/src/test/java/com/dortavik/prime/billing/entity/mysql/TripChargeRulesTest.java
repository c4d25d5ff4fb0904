/*
 * Unit-tests charge arithmetic on entity objects built in memory, with no database or Spring
 * context. Each test sets fields, calls the entity's own calculation and checks the result.
 * TripBook.processPrePersist is the step that sums the detail charges and sets the billing status,
 * so the last test calls it directly.
 */
package com.dortavik.prime.billing.entity.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.enums.GVWChargeBasis;
import com.dortavik.prime.billing.dto.DieselRateDTO;
import com.dortavik.prime.billing.enums.ClientWarehouseActivityType;
import com.dortavik.prime.billing.enums.FuelSurchargeApplicability;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeApplicability;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeType;
import com.dortavik.prime.billing.enums.NoEntryChargeBasis;
import com.dortavik.prime.billing.enums.ToleranceApplicability;
import com.dortavik.prime.billing.enums.ToleranceType;
import com.dortavik.prime.billing.enums.TripBookStatus;

import java.math.BigDecimal;
import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * Charge rules the trip book total rests on: the no-entry charge, the loading/unloading amount a
 * detail contributes, and when a missing diesel rate blocks billing.
 */
public class TripChargeRulesTest {

  @Test
  public void noEntryChargePerTripAndPerInstance() {
    NoEntryDetail noEntry = new NoEntryDetail();
    noEntry.setRatePerChargeBasis(new BigDecimal("250"));
    noEntry.setNoEntryInstances(3);
    noEntry.setNoEntryChargeBasis(NoEntryChargeBasis.PER_INSTANCE);
    // PER_INSTANCE multiplies the rate by the instances: 250 × 3 = 750.
    noEntry.calculate();
    assertEquals(new BigDecimal("750"), noEntry.getCharges());
    noEntry.setNoEntryChargeBasis(NoEntryChargeBasis.PER_TRIP);
    // PER_TRIP charges the rate once, whatever the instance count, so the result is 250.
    noEntry.calculate();
    assertEquals(new BigDecimal("250"), noEntry.getCharges());
    noEntry.setNoEntryChargeBasis(NoEntryChargeBasis.NOT_APPLICABLE);
    noEntry.calculate();
    // assertEquals uses BigDecimal.equals, which compares scale, so this expects ZERO itself and
    // not, for example, 0.00.
    assertEquals(BigDecimal.ZERO, noEntry.getCharges());
  }

  @Test
  public void loadingChargeCountsOnlyWhenBilledToClient() {
    TripBook tripBook = new TripBook();
    LoadingUnloadingDetail detail = new LoadingUnloadingDetail();
    detail.setTripBook(tripBook);
    detail.setActivityType(ClientWarehouseActivityType.LOADING);
    detail.setFixedCharges(new BigDecimal("400"));
    detail.setPodCharges(new BigDecimal("650"));
    detail.setLoadingChargeType(LoadingUnloadingChargeType.POD_BASED);
    detail.setLoadingApplicability(LoadingUnloadingChargeApplicability.PAID_BY_DORTAVIK_BILLED_TO_CLIENT);
    // POD_BASED picks the POD charge of 650 over the fixed 400, and the billed-to-client
    // applicability lets it count.
    assertEquals(new BigDecimal("650"), detail.getApplicableLoadingUnloadingCharge());
    detail.setLoadingApplicability(null);
    // With no applicability set, the detail contributes nothing.
    assertEquals(BigDecimal.ZERO, detail.getApplicableLoadingUnloadingCharge());
  }

  @Test
  public void onlyAPastMissingDieselRateBlocksBilling() {
    FuelSurchargeDetail fsc = new FuelSurchargeDetail();
    // With no missing prices, nothing blocks billing.
    assertFalse(fsc.isPastRateMissing());
    fsc.setMissingFuelPrices(Collections.singletonList(
        DieselRateDTO.builder().city("DEL").date(DateTime.now().plusDays(1).getMillis()).build()));
    assertFalse(fsc.isPastRateMissing());
    fsc.setMissingFuelPrices(Collections.singletonList(
        DieselRateDTO.builder().city("DEL").date(DateTime.now().minusDays(2).getMillis()).build()));
    assertTrue(fsc.isPastRateMissing());
  }

  @Test
  public void dieselDropPastThePercentageToleranceLowersTheSurcharge() {
    TripBook tripBook = new TripBook();
    tripBook.setFreightType(FreightType.CONTRACTUAL);
    FuelSurchargeDetail fsc = new FuelSurchargeDetail();
    fsc.setTripBook(tripBook);
    fsc.setFuelSurchargeApplicability(FuelSurchargeApplicability.BILL_AS_SEPARATE_LINE_ITEM);
    fsc.setBaseDieselRate(new BigDecimal("90"));
    fsc.setBillingDieselRate(new BigDecimal("85"));
    fsc.setDieselRateDifference(new BigDecimal("-5"));
    fsc.setToleranceApplicability(ToleranceApplicability.APPLICABLE);
    fsc.setToleranceType(ToleranceType.PERCENTAGE);
    fsc.setToleranceAmount(new BigDecimal("2"));
    fsc.setRouteKm(1200.0);
    fsc.setMileage(4.0);
    // Here 1200 km / 4.0 mileage = 300 litres, and 300 × the -5 difference = -1500. The 5 drop is
    // above 2% of 90 (1.8), so the full difference applies.
    fsc.processFuelSurcharge();
    // compareTo ignores scale, so any scale of -1500 passes.
    assertEquals(0, new BigDecimal("-1500").compareTo(fsc.getTotal()));
  }

  @Test
  public void closedTripWithoutFreightAndFuelDetailsIsChargedAndUnbilled() {
    TripBook tripBook = new TripBook();
    tripBook.setTripStatus("CLOSED");
    tripBook.getTripBookFieldProperties().add(TripBookFieldProperty.builder().tripBook(tripBook)
        .fieldName("GR_NUMBER").section("BASIC").isApplicable(true).isValueFilled(true).build());
    GVWSurchargeDetail gvw = new GVWSurchargeDetail();
    gvw.setGvwChargeBasis(GVWChargeBasis.PER_TRIP);
    gvw.setRatePerChargeBasis(new BigDecimal("500"));
    tripBook.setGvwSurchargeDetail(gvw);
    // Called directly, as it would run before insert. With no freight or fuel detail, the 500
    // per-trip GVW surcharge is the whole total.
    tripBook.processPrePersist();
    assertEquals(new BigDecimal("500"), tripBook.getTotalCharges());
    assertEquals(TripBookStatus.UNBILLED, tripBook.getTripBookStatus());
  }
}
