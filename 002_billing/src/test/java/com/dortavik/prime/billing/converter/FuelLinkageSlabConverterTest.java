/*
 * Checks FuelLinkageSlabConverter in both directions between SlabDTO and FscLinkageSlab, and
 * checks FuelSurchargeDetail.setSlabValues, in one pass. The DTOs become slabs, those slabs turn
 * back into DTOs, and the DTOs then rebuild a detail's slabs. Each step feeds the next, so list
 * order and the mapping of the DTO's value to the slab's rate must hold throughout.
 */
package com.dortavik.prime.billing.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.billing.converter.impl.FuelLinkageSlabConverter;
import com.dortavik.prime.billing.dto.SlabDTO;
import com.dortavik.prime.billing.entity.mysql.FscLinkageSlab;
import com.dortavik.prime.billing.entity.mysql.FuelSurchargeDetail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A slab's rate travels as the DTO value and back; a fuel surcharge detail rebuilt from slab
 * values owns fresh slabs with the same ranges and rates.
 */
public class FuelLinkageSlabConverterTest {

  private final FuelLinkageSlabConverter converter = new FuelLinkageSlabConverter();

  @Test
  public void slabRoundTripAndRebuild() {
    SlabDTO low = SlabDTO.builder().from(new BigDecimal("0")).to(new BigDecimal("5"))
        .value(new BigDecimal("2.5")).build();
    SlabDTO high = SlabDTO.builder().from(new BigDecimal("5")).to(new BigDecimal("10"))
        .value(new BigDecimal("4")).build();

    // List order is kept: index 0 is the low slab and index 1 the high one.
    List<FscLinkageSlab> slabs = converter.convertListFrom(Arrays.asList(low, high));
    assertEquals(new BigDecimal("2.5"), slabs.get(0).getRate());
    assertEquals(new BigDecimal("10"), slabs.get(1).getTo());

    List<SlabDTO> back = converter.convertList(slabs);
    assertEquals(new BigDecimal("4"), back.get(1).getValue());
    assertEquals(new BigDecimal("5"), back.get(1).getFrom());

    FuelSurchargeDetail child = new FuelSurchargeDetail();
    child.setSlabValues(back);
    assertEquals(2, child.getSlabs().size());
    // Uses identity (==) to check that every rebuilt slab points back to this same detail.
    assertTrue(child.getSlabs().stream().allMatch(s -> s.getFuelSurchargeDetail() == child));
    assertEquals(new BigDecimal("2.5"), child.getSlabs().get(0).getRate());

    // A null list converts to an empty list rather than null.
    assertTrue(converter.convertList(null).isEmpty());
  }
}
