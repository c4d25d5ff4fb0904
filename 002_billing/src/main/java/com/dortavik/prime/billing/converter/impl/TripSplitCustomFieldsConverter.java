/*
 * Maps trip split custom field DTOs to entities and back. The entity built from a DTO also gets a
 * service type taken from the current user's business context. convertFrom returns a DTO that
 * includes the entity's id. convert runs convertFrom over a whole list. Both single-item methods
 * return null for a null input.
 */
package com.dortavik.prime.billing.converter.impl;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.prime.billing.dto.tripbook.split.TripSplitCustomFieldsDto;
import com.dortavik.prime.billing.entity.mysql.TripSplitCustomField;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component public class TripSplitCustomFieldsConverter
    extends AbstractListConverter<TripSplitCustomFieldsDto, TripSplitCustomField> {

  @Override public TripSplitCustomField convertTo(
      TripSplitCustomFieldsDto tripSplitCustomFieldsDto) {
    if (tripSplitCustomFieldsDto == null)
      return null;
    // The DTO's id is not copied, so the entity is built without one.
    TripSplitCustomField tripSplitCustomField =
        TripSplitCustomField.builder().clientCode(tripSplitCustomFieldsDto.getClientCode())
            .fieldName(tripSplitCustomFieldsDto.getFieldName())
            .fieldType(tripSplitCustomFieldsDto.getFieldType())
            .splitBasis(tripSplitCustomFieldsDto.getSplitBasis()).build();
    // valueOf requires the business context's enum name to match a ServiceType constant exactly,
    // otherwise it throws IllegalArgumentException. It also needs UserContext.current() to return
    // a context for the calling code.
    tripSplitCustomField
        .setServiceType(ServiceType.valueOf(UserContext.current().getBusinessContext().name()));
    return tripSplitCustomField;
  }

  @Override public TripSplitCustomFieldsDto convertFrom(TripSplitCustomField tripSplitCustomField) {
    if (tripSplitCustomField == null)
      return null;
    TripSplitCustomFieldsDto tripSplitCustomFieldsDto = TripSplitCustomFieldsDto.builder()
        .id(tripSplitCustomField.getId()).clientCode(tripSplitCustomField.getClientCode())
        .fieldName(tripSplitCustomField.getFieldName())
        .fieldType(tripSplitCustomField.getFieldType())
        .splitBasis(tripSplitCustomField.getSplitBasis()).build();
    return tripSplitCustomFieldsDto;
  }

  public List<TripSplitCustomFieldsDto> convert(List<TripSplitCustomField> tripSplitCustomFieldList) {
    // Null or empty input gives a new, modifiable empty list rather than null.
    if (CollectionUtils.isEmpty(tripSplitCustomFieldList)) {
      return new ArrayList<>();
    }
    List<TripSplitCustomFieldsDto> tripSplitCustomFieldsDtos = new ArrayList<>();
    // A null element becomes a null entry, because convertFrom returns null for it.
    tripSplitCustomFieldList.forEach(tscf -> tripSplitCustomFieldsDtos.add(convertFrom(tscf)));
    return tripSplitCustomFieldsDtos;
  }
}
