/*
 * Converts route sequence rules between the DTO form and the stored entity, where the search
 * sequence, replace sequence and trip parameters are kept as JSON text. Writing serialises these
 * with Jackson and leaves out null fields. Reading parses them back into typed lists and an
 * object. Each call builds its own ObjectMapper.
 */
package com.dortavik.prime.tracking.vehicle.common.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.vehicle.common.dto.ReplaceSeqNodeDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.RouteSeqRuleDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.RouteSeqTripParamDto;
import com.dortavik.prime.tracking.vehicle.common.dto.SearchSeqNodeDTO;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.RouteSeqRule;

import java.io.IOException;
import java.util.List;

public class RouteSeqRuleDtoConverter {

  private RouteSeqRuleDtoConverter () {
  }

  public static RouteSeqRule convertToRouteSeqRule (RouteSeqRuleDTO ruleDTO)
      throws JsonProcessingException {
    ObjectMapper mapper = new ObjectMapper();
    //to remove Null Fields
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    // A null search or replace sequence is written as the JSON text null, because only the trip
    // parameters are checked for null.
    String searchSeq = mapper.writeValueAsString(ruleDTO.getSearchSeq());
    String replaceSeq = mapper.writeValueAsString(ruleDTO.getReplaceSeq());
    // Null trip parameters stay null instead of being serialised to the text null, and the read
    // side relies on this check.
    String tripParams = ruleDTO.getTripParams() != null ?
        mapper.writeValueAsString(ruleDTO.getTripParams()) : null;
    // The entity is built without an id; only the priority, the JSON texts and the description are
    // passed.
    return new RouteSeqRule(ruleDTO.getPriority(), searchSeq, replaceSeq, tripParams,
        ruleDTO.getDescription());
  }

  public static RouteSeqRuleDTO convertToRouteSeqRuleDTO (RouteSeqRule rule) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    // Unknown properties are ignored, so stored JSON that has extra fields still reads into the
    // node and parameter DTOs.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    //to remove Null Fields
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    List<SearchSeqNodeDTO> searchSeq = mapper.readValue(rule.getSearchSeq(),
        new TypeReference<List<SearchSeqNodeDTO>>() {
        });
    List<ReplaceSeqNodeDTO> replaceSeq = mapper.readValue(rule.getReplaceSeq(),
        new TypeReference<List<ReplaceSeqNodeDTO>>() {
        });
    RouteSeqTripParamDto tripParams = rule.getTripParams() != null ?
        mapper.readValue(rule.getTripParams(),RouteSeqTripParamDto.class) : null;
    return new RouteSeqRuleDTO(rule.getId(), rule.getPriority(), searchSeq, replaceSeq,
        tripParams, rule.getDescription());
  }
}
