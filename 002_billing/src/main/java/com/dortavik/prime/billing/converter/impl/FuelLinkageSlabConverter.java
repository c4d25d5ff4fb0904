/*
 * Maps linkage slab entities to slab DTOs and back. The forward direction copies the from and to
 * bounds and carries the entity's rate as the DTO value. convertList applies convertTo to each
 * element of a list and collects the results in the same order.
 */
package com.dortavik.prime.billing.converter.impl;

import com.amazonaws.util.CollectionUtils;
import com.dortavik.prime.billing.dto.SlabDTO;
import com.dortavik.prime.billing.entity.mysql.FscLinkageSlab;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component public class FuelLinkageSlabConverter
    extends AbstractListConverter<FscLinkageSlab, SlabDTO> {
  @Override public SlabDTO convertTo(FscLinkageSlab fscLinkageSlab) {
    return SlabDTO.builder().from(fscLinkageSlab.getFrom()).to(fscLinkageSlab.getTo())
        .value(fscLinkageSlab.getRate()).build();
  }

  @Override public FscLinkageSlab convertFrom(SlabDTO slabDTO) {
    return new FscLinkageSlab(null, slabDTO);
  }

  public List<SlabDTO> convertList(List<FscLinkageSlab> slabs) {
    // A null or empty input returns the shared immutable empty list, so callers must not add to
    // the result.
    if (CollectionUtils.isNullOrEmpty(slabs))
      return Collections.emptyList();
    return slabs.stream().map(this::convertTo).collect(Collectors.toList());
  }
}
