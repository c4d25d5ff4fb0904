/*
 * JPA attribute converter that stores a list of diesel rate DTOs as one JSON text column and reads
 * it back. A null or empty list is written as SQL null, and a null, empty or blank column reads
 * back as an empty mutable list, so entities do not get null.
 */
package com.dortavik.prime.billing.entity.mysql.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.prime.billing.dto.DieselRateDTO;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

@Converter
public class DieselRateDTOConverter implements AttributeConverter<List<DieselRateDTO>, String> {

  private static final Logger log = LoggerFactory.getLogger(DieselRateDTOConverter.class);

  @Override
  public String convertToDatabaseColumn(List<DieselRateDTO> dtos) {
    if (!CollectionUtils.isEmpty(dtos)) {
      return CommonUtils.generateStringJson(dtos);
    }
    return null;
  }

  @Override
  public List<DieselRateDTO> convertToEntityAttribute(String value) {
    List<DieselRateDTO> dieselRateDTOS = new ArrayList<>();
    if (StringUtils.isEmpty(value) || StringUtils.isBlank(value)) {
      return dieselRateDTOS;
    }

    ObjectMapper objectMapper = new ObjectMapper();
    // Unknown JSON properties are ignored, so stored rows that carry extra keys still load.
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    try {
      dieselRateDTOS = objectMapper.readValue(value, new TypeReference<List<DieselRateDTO>>() {
      });
      return dieselRateDTOS;
    } catch (Exception e) {
      log.error("Unable to parse missing Fuel Prices {}. Error - {}", value, e);
      throw new PrimeBillingException("Unable to parse missingFuelPrices");
    }
  }
}
