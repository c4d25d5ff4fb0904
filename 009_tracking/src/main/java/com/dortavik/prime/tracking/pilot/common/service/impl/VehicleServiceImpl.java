/*
 * Looks up vehicle master records in the Elasticsearch index "vehicle_master_new". Each hit's JSON
 * source is read into a VehicleMasterV1Dto and then copied into a Vehicle. Results are filtered to
 * active vehicles in memory, not in the query. Single-number lookups go through a Spring cache,
 * and bulk lookups are split into batches of 100 numbers per search. Display types are derived
 * from the fetched vehicles through DisplayUtil. The maintenance check is a separate JPA count
 * query on NonTrip rows.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleMasterV1Dto;
import com.dortavik.prime.tracking.pilot.common.enums.vehicletracking.NonTripStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.service.ElasticSearchService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleService;
import com.dortavik.utils.businessrule.DisplayUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.elasticsearch.search.SearchHit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class VehicleServiceImpl implements VehicleService {

  private static final Logger log = LoggerFactory.getLogger(VehicleServiceImpl.class);

  @Autowired
  RestTemplate restTemplate;

  @Autowired
  private ObjectMapper objectMapper;
  @Autowired
  private ElasticSearchService elasticSearchService;

  @PersistenceContext
  private EntityManager entityManager;

  private static String getFieldSearchQueryKeyName(String keyName) {
    // Appends the keyword sub-field suffix to a field name, so a key name x becomes "x.keyword"
    // for the field-search map.
    return String.format("%s.%s", keyName, "keyword");
  }

  private List<Vehicle> getActiveVehicleListFromSearchHits(List<SearchHit> searchHits) {
    List<Vehicle> vehicles = getVehicleListFromSearchHits(searchHits);
    // Boolean.TRUE.equals treats a null isActive the same as false, so vehicles with no active
    // flag are dropped.
    return vehicles.stream().filter(vehicle -> Boolean.TRUE.equals(vehicle.getIsActive()))
        .collect(Collectors.toList());
  }

  private List<Vehicle> getVehicleListFromSearchHits(List<SearchHit> searchHits) {
    // Hits that fail to convert come back as null and are skipped. A null or empty hit list yields
    // an immutable empty list.
    if (!CollectionUtils.isEmpty(searchHits)) {
      List<Vehicle> vehicles = new ArrayList<>();

      for (SearchHit hit : searchHits) {
        Vehicle v = convert(hit);
        if (null != v) {
          vehicles.add(v);
        }
      }

      return vehicles;
    }
    return Collections.emptyList();
  }

  @Override
  public List<Vehicle> getAllActiveVehicles() {
    // No field filters are passed, so active-ness is decided only by the in-memory filter after
    // conversion.
    List<SearchHit> searchHits =
        elasticSearchService.search(null, null, null, null, "vehicle_master_new");
    return getActiveVehicleListFromSearchHits(searchHits);
  }

  /**
   * The cache key is the vehicle number alone. Because null results are not cached, an unknown or
   * inactive number is searched again on every call.
   */
  @Override
  @Cacheable(value = "vehicleSpringCache", key = "{#vehicleNumber}", unless = "#result == null")
  public Vehicle getByVehicleNumberAndIsActiveIsTrue(String vehicleNumber) {
    if (null != vehicleNumber) {
      Map<String, List<Object>> fieldSearchMap = new HashMap<>();
      fieldSearchMap.put(getFieldSearchQueryKeyName(Vehicle.vehicleNumberKeyConstant),
          Collections.singletonList(vehicleNumber));
      List<SearchHit> searchHits =
          elasticSearchService.search(fieldSearchMap, null, null, null, "vehicle_master_new");

      if (!CollectionUtils.isEmpty(searchHits)) {
        // Several hits may share a number; the first active one in hit order wins.
        for (SearchHit searchHit : searchHits) {
          Vehicle vehicle = convert(searchHit);

          if (null != vehicle && Boolean.TRUE.equals(vehicle.getIsActive())) {
            return vehicle;
          }
        }
      }
    }
    // Reached for a null number, no hits, or hits with no active vehicle.
    return null;
  }

  private List<Vehicle> getVehiclesByVehicleNumberList(List<String> vehicleNumbers) {
    // Null numbers are removed before the list is sent as the values of a single field filter.
    vehicleNumbers = vehicleNumbers.stream().filter(Objects::nonNull).collect(Collectors.toList());
    Map<String, List<Object>> fieldSearchMap = new HashMap<>();
    fieldSearchMap.put(getFieldSearchQueryKeyName(Vehicle.vehicleNumberKeyConstant),
        new ArrayList<>(vehicleNumbers));
    List<SearchHit> searchHits =
        elasticSearchService.search(fieldSearchMap, null, null, null, "vehicle_master_new");
    return getActiveVehicleListFromSearchHits(searchHits);
  }

  @Override
  public List<Vehicle> getByVehicleNumberInAndIsActiveIsTrue(Collection<String> vehicleNumbers) {
    List<Vehicle> vehicles = new ArrayList<>();
    // A null or empty collection returns an empty, modifiable list without any search.
    if (!CollectionUtils.isEmpty(vehicleNumbers)) {
      List<String> vehicleNumberList = new LinkedList<>(vehicleNumbers);
      int batchSize = 100;
      int vehicleListSize = vehicleNumberList.size();
      // For example, 250 numbers give the sublists [0,100), [100,200) and [200,250), which means
      // three searches whose active results are concatenated in batch order.
      for (int i = 0; i < vehicleListSize; i += batchSize) {
        // The last batch is cut at the list size so subList never runs past the end.
        if (i + batchSize <= vehicleListSize) {
          vehicles.addAll(getVehiclesByVehicleNumberList(vehicleNumberList.subList(i, i + batchSize)));
        } else {
          vehicles.addAll(getVehiclesByVehicleNumberList(vehicleNumberList.subList(i, vehicleListSize)));
        }
      }
    }
    return vehicles;
  }

  @Override
  public Vehicle getVehicleByVehicleTypeForIndentWeight(String vehicleType) {
    Map<String, List<Object>> fieldSearchMap = new HashMap<>();
    fieldSearchMap.put(getFieldSearchQueryKeyName(Vehicle.vehicleTypeConstant),
        Collections.singletonList(vehicleType));
    List<SearchHit> searchHits =
        elasticSearchService.search(fieldSearchMap, null, null, null,
            "vehicle_master_new");

    if (!CollectionUtils.isEmpty(searchHits)) {
      for (SearchHit searchHit : searchHits) {
        Vehicle vehicle = convert(searchHit);

        // Only an active vehicle with both laden and unladen weights set qualifies; the first such
        // hit is returned, otherwise null.
        if (null != vehicle && Boolean.TRUE.equals(vehicle.getIsActive())
            && vehicle.getLadenWeightInTon() != null
            && vehicle.getUnLadenWeightInTon() != null) {
          return vehicle;
        }
      }
    }
    return null;
  }

  /**
   * Only the fields listed in the builder are copied; other Vehicle fields stay unset. Any parsing
   * exception is logged and turned into null, which every caller treats as "skip this hit".
   */
  private Vehicle convert(SearchHit searchHit) {
    String source = searchHit.getSourceAsString();
    try {
      VehicleMasterV1Dto dto = objectMapper.readValue(source, VehicleMasterV1Dto.class);
      return Vehicle.builder()
          .vehicleNumber(dto.getVehicleNumber())
          .vehicleType(dto.getVehicleType())
          .isActive(dto.getIsActive())
          .isFastTagWorking(dto.getIsFastTagWorking())
          .length(dto.getLength())
          .axleType(dto.getAxleType())
          .containerType(dto.getContainerType())
          .manufacturer(dto.getManufacturer())
          .fuelCapacity(dto.getFuelCapacity())
          .owner(dto.getOwner())
          .ladenWeightInTon(dto.getLadenWeightInTon())
          .maxIndentCapacity(dto.getMaxIndentCapacity())
          .unLadenWeightInTon(dto.getUnLadenWeightInTon())
          .build();

    } catch (Exception e) {
      log.error("error while converting vehicle master dto to vehicle object {}", searchHit, e);
      return null;
    }
  }

  @Override
  public Map<String, String> getVehicleDisplayTypes(List<String> vehicleNos) {
    // Numbers with no active vehicle are simply absent from the returned map. If two active hits
    // share a number, the later one overwrites the earlier.
    List<Vehicle> vehicleList = getByVehicleNumberInAndIsActiveIsTrue(vehicleNos);
    Map<String, String> vehicleNoAndDisplayTypeMap = new HashMap<>();
    for(Vehicle vehicle : vehicleList){
      vehicleNoAndDisplayTypeMap.put(vehicle.getVehicleNumber(),
          getVehicleDisplayTypeFromVehicle(vehicle));
    }
    return vehicleNoAndDisplayTypeMap;
  }

  @Override
  public String getVehicleDisplayType(String vehicleNo) {
    if(null != vehicleNo) {
      Vehicle vehicle = getByVehicleNumberAndIsActiveIsTrue(vehicleNo);
      // When no active vehicle is found, the helper receives null and returns null.
      return getVehicleDisplayTypeFromVehicle(vehicle);
    }
    return null;
  }

  @Override
  public String getVehicleType(String vehicleNo) {
    if(null != vehicleNo) {
      Vehicle vehicle = getByVehicleNumberAndIsActiveIsTrue(vehicleNo);
      if (vehicle != null) {
        return vehicle.getVehicleType();
      }
    }
    return null;
  }

  private String getVehicleDisplayTypeFromVehicle(Vehicle vehicle){
    // The display type is built from length, manufacturer, axle type, container type and laden
    // weight; a null vehicle gives null.
    return  null != vehicle ? DisplayUtil.getDisplayVehicleType(vehicle.getLength(),
        vehicle.getManufacturer(), vehicle.getAxleType(), vehicle.getContainerType(),
        vehicle.getLadenWeightInTon()) : null;
  }

  @Override
  public Vehicle findByVehicleNumberAndIsActiveIsTrue(String vehicleNumber) {
    // Same lookup as getByVehicleNumberAndIsActiveIsTrue, exposed under a second name.
    return getByVehicleNumberAndIsActiveIsTrue(vehicleNumber);
  }

  /**
   * Looks for an active maintenance non-trip of the vehicle that is not closed.
   */
  @Override
  public Boolean isVehicleBlockedForMaintainance(String vehicleNumber) {
    // The JPQL count matches rows with the maintenance duty type and any status other than CLOSED,
    // as long as the row is active.
    Long count = entityManager.createQuery("select count(n) from NonTrip n"
        + " where n.vehicleNumber = :vehicleNumber and n.vehicleDutyType = :dutyType"
        + " and n.tripStatus <> :closed and n.isActive = true", Long.class)
        .setParameter("vehicleNumber", vehicleNumber)
        .setParameter("dutyType", VehicleDutyType.MAINTENANCE_TRIP)
        .setParameter("closed", NonTripStatus.CLOSED)
        .getSingleResult();
    // A count query always returns one row, so any count above zero reports the vehicle as
    // blocked, and zero returns false.
    return count > 0;
  }
}
