/*
 * Reads every document from the Elasticsearch index "vehicle_type_master" into
 * VehicleTypeDependentPropertiesV1Dto objects. Documents that fail to parse are dropped. The rest
 * are exposed either as a map keyed by vehicle type or as a plain list of types. Each public call
 * runs a fresh search, with nothing cached between calls.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleTypeDependentPropertiesV1Dto;
import com.dortavik.prime.tracking.pilot.common.service.ElasticSearchService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTypeService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.elasticsearch.search.SearchHit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VehicleTypeServiceImpl implements VehicleTypeService {

  private static final Logger log = LoggerFactory.getLogger(VehicleTypeServiceImpl.class);

  @Autowired
  private ObjectMapper objectMapper;
  @Autowired
  private ElasticSearchService elasticSearchService;

  private List<VehicleTypeDependentPropertiesV1Dto> getAllVehicleTypeDependentProps() {
    List<SearchHit> searchHits =
        elasticSearchService.search(null, null, null, null, "vehicle_type_master");
    List<VehicleTypeDependentPropertiesV1Dto> vehicleTypeDependentPropertiesV1Dtos = new ArrayList<>();

    // The hit list is iterated directly, with no empty or null check, unlike the vehicle service.
    for (SearchHit hit : searchHits) {
      VehicleTypeDependentPropertiesV1Dto v = convert(hit);
      if (null != v) {
        vehicleTypeDependentPropertiesV1Dtos.add(v);
      }
    }

    return vehicleTypeDependentPropertiesV1Dtos;
  }

  @Override
  public Map<String, VehicleTypeDependentPropertiesV1Dto> getVehicleTypeToDependentPropsMap(){
    // Collectors.toMap throws IllegalStateException if two documents share a vehicle type, so each
    // type must appear once in the index.
    return getAllVehicleTypeDependentProps()
        .stream()
        .collect(Collectors.toMap(VehicleTypeDependentPropertiesV1Dto::getVehicleType, Function.identity()));
  }

  /**
   * Parsing failures are logged and return null, and the loader then skips that hit.
   */
  private VehicleTypeDependentPropertiesV1Dto convert(SearchHit searchHit) {
    String source = searchHit.getSourceAsString();
    try {
      VehicleTypeDependentPropertiesV1Dto dto =
          objectMapper.readValue(source, VehicleTypeDependentPropertiesV1Dto.class);
      return dto;
    } catch (Exception e) {
      log.error("error while converting vehicle master dto to vehicle object {}", searchHit, e);
      return null;
    }
  }

  @Override
  public List<String> getAllVehicleTypes() {
    // Types appear in hit order, one entry per parsed document, so a repeated type would be listed
    // twice.
    return getAllVehicleTypeDependentProps()
        .stream()
        .map(VehicleTypeDependentPropertiesV1Dto::getVehicleType)
        .collect(Collectors.toList());
  }
}
