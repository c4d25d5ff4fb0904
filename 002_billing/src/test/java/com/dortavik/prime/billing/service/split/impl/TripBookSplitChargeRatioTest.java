/*
 * Checks how TripBookSplitServiceImpl shares a parent's charges among split children, calling two
 * private methods by reflection. First the ratio totals are built from the whole child list. Then
 * one child's charges are filled from the parent's charges and those totals. Renaming either
 * method or changing its parameter types makes getDeclaredMethod throw NoSuchMethodException.
 */
package com.dortavik.prime.billing.service.split.impl;

import static org.junit.Assert.assertEquals;

import com.dortavik.prime.billing.dto.SplitCustomFieldDto;
import com.dortavik.prime.billing.dto.SplitTripDto;
import com.dortavik.prime.billing.entity.mysql.FreightDetail;
import com.dortavik.prime.billing.entity.mysql.FuelSurchargeDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.FuelSurchargeApplicability;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * A split child takes each parent charge in proportion to its ratio for that charge; a charge for
 * which no child gives a ratio is shared by the split-basis field values instead.
 */
public class TripBookSplitChargeRatioTest {

  /**
   * Built with new, outside any container, so the two tested methods run here without injected
   * collaborators.
   */
  private final TripBookSplitServiceImpl service = new TripBookSplitServiceImpl();

  /**
   * Gives a child a freight ratio and one split-basis field, "weight", but no FSC ratio. That
   * leaves FSC to be shared by the split basis.
   */
  private static SplitTripDto child(String freightRatio, String splitBasis) {
    SplitTripDto dto = new SplitTripDto();
    dto.setFreightChargeRatio(new BigDecimal(freightRatio));
    dto.setSplitCustomFieldDtoList(Collections.singletonList(SplitCustomFieldDto.builder()
        .fieldName("weight").fieldValue(splitBasis).isSplitBasis(true).build()));
    return dto;
  }

  private static TripBook tripBook(BigDecimal freight, BigDecimal fsc) {
    FreightDetail freightDetail = new FreightDetail();
    freightDetail.setFreightCharge(freight);
    FuelSurchargeDetail fuelSurchargeDetail = new FuelSurchargeDetail();
    fuelSurchargeDetail.setFuelSurchargeApplicability(
        FuelSurchargeApplicability.BILL_AS_SEPARATE_LINE_ITEM);
    fuelSurchargeDetail.setFuelSurcharge(fsc);
    TripBook tripBook = new TripBook();
    tripBook.setFreightDetail(freightDetail);
    tripBook.setFuelSurchargeDetail(fuelSurchargeDetail);
    return tripBook;
  }

  @Test
  @SuppressWarnings("unchecked")
  public void childChargesFollowRatios() throws Exception {
    // Freight ratios are 1 and 2, totalling 3. Split-basis values are 1 and 3, totalling 4.
    List<SplitTripDto> children = Arrays.asList(child("1", "1"), child("2", "3"));
    Method ratioTotals = TripBookSplitServiceImpl.class
        .getDeclaredMethod("createChargeToTotalRatioMapFromSplitDTO", List.class);
    ratioTotals.setAccessible(true);
    HashMap<String, BigDecimal> totals =
        (HashMap<String, BigDecimal>) ratioTotals.invoke(service, children);
    // compareTo ignores scale, so 3 and 3.0000 both pass.
    assertEquals(0, new BigDecimal("3").compareTo(totals.get("FREIGHT_RATIO_TOTAL")));
    assertEquals(0, new BigDecimal("4").compareTo(totals.get("DEFAULT_RATIO_TOTAL")));

    Method split = TripBookSplitServiceImpl.class.getDeclaredMethod(
        "updateChargesInChildTripBook", TripBook.class, TripBook.class, SplitTripDto.class,
        HashMap.class);
    split.setAccessible(true);
    TripBook parent = tripBook(new BigDecimal("900"), new BigDecimal("100"));
    // The child starts with null charges, which the split method overwrites.
    TripBook second = tripBook(null, null);
    split.invoke(service, parent, second, children.get(1), totals);

    // freight 900 * 2/3; no FSC ratio given, so FSC 100 * 3/4 by the split basis
    assertEquals(new BigDecimal("600.0000"), second.getFreightDetail().getFreightCharge());
    // 100 × 3/4 = 75, stored at scale 4 like the freight share.
    assertEquals(new BigDecimal("75.0000"), second.getFuelSurchargeDetail().getFuelSurcharge());
    // 600.0000 + 75.0000: the method also sets the child's total charges to the sum of its split
    // charges.
    assertEquals(new BigDecimal("675.0000"), second.getTotalCharges());
  }
}
