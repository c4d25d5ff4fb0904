package com.dortavik.prime.billing.entity.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.billing.dto.DieselRateDTO;
import com.dortavik.prime.billing.enums.ClientWarehouseActivityType;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeApplicability;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeType;
import com.dortavik.prime.billing.enums.NoEntryChargeBasis;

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
    noEntry.calculate();
    assertEquals(new BigDecimal("750"), noEntry.getCharges());
    noEntry.setNoEntryChargeBasis(NoEntryChargeBasis.PER_TRIP);
    noEntry.calculate();
    assertEquals(new BigDecimal("250"), noEntry.getCharges());
    noEntry.setNoEntryChargeBasis(NoEntryChargeBasis.NOT_APPLICABLE);
    noEntry.calculate();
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
    assertEquals(new BigDecimal("650"), detail.getApplicableLoadingUnloadingCharge());
    detail.setLoadingApplicability(null);
    assertEquals(BigDecimal.ZERO, detail.getApplicableLoadingUnloadingCharge());
  }

  @Test
  public void onlyAPastMissingDieselRateBlocksBilling() {
    FuelSurchargeDetail fsc = new FuelSurchargeDetail();
    assertFalse(fsc.isPastRateMissing());
    fsc.setMissingFuelPrices(Collections.singletonList(
        DieselRateDTO.builder().city("DEL").date(DateTime.now().plusDays(1).getMillis()).build()));
    assertFalse(fsc.isPastRateMissing());
    fsc.setMissingFuelPrices(Collections.singletonList(
        DieselRateDTO.builder().city("DEL").date(DateTime.now().minusDays(2).getMillis()).build()));
    assertTrue(fsc.isPastRateMissing());
  }
}
