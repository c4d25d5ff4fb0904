/*
 * Finds line haul trips planned for a vehicle during the time a pilot was mapped to it.
 * getQueryWithFilters builds one condition per pilot-vehicle mapping and joins them with OR.
 * findByFilters binds each mapping's vehicle number to the parameter with the same index and maps
 * the rows onto LineHaulTripBasicInfoDto.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.custom;

import com.dortavik.prime.tracking.pilot.common.dto.vehicle.LineHaulTripBasicInfoDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotVehicleMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.hibernate.type.LongType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * This class contains the custom methods in LineHaulTrip Repository.
 */
@Repository
public class LineHaulTripCustomRepository {

  private static final Logger log = LoggerFactory.getLogger(LineHaulTripCustomRepository.class);

  @Autowired
  private EntityManager entityManager;

  /**
   * Parameter vehicleNumber<i> must match the i-th condition, so the list must not change between
   * building the query and binding it.
   */
  @Transactional(readOnly = true)
  public List<LineHaulTripBasicInfoDto> findByFilters(List<PilotVehicleMapping> pilotVehicleMappingList) {

    if (pilotVehicleMappingList.isEmpty()) {
      return Collections.emptyList();
    }

    String sql = getQueryWithFilters(pilotVehicleMappingList);
    if (StringUtils.isEmpty(sql)) {
      return Collections.emptyList();
    }
    log.info("sql query: {}", sql);
    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    // The same index i names the parameter used in the i-th condition, and the vehicle number is
    // bound in its string form.
    for (int i = 0; i < pilotVehicleMappingList.size(); i++) {
      query.setParameter("vehicleNumber" + i,
          String.valueOf(pilotVehicleMappingList.get(i).getVehicleNumber()));
    }
    // tripId is read as a Long explicitly; tripCode and clientCode take Hibernate's inferred
    // types, and aliasToBean sets each DTO property by its column alias.
    query.addScalar("tripId", LongType.INSTANCE);
    query.addScalar("tripCode");
    query.addScalar("clientCode");
    query.setResultTransformer(Transformers.aliasToBean(LineHaulTripBasicInfoDto.class));
    return query.list();
  }

  /**
   * Returns null for an empty list; otherwise the placeholder is replaced by a WHERE clause of
   * OR'd conditions.
   */
  public String getQueryWithFilters(List<PilotVehicleMapping> pilotVehicleMappingList) {
    String result = "select lht.id as tripId, lht.trip_code as tripCode, lht.client_code as clientCode"
        + " from line_haul_trip as lht {$conditions}";
    if(pilotVehicleMappingList.isEmpty())
      return null;
    List<String> allConditions = new ArrayList<>();
    for(int i = 0; i < pilotVehicleMappingList.size(); i++) {
      PilotVehicleMapping pilotVehicleMapping = pilotVehicleMappingList.get(i);
      // the vehicle number is bound as the named parameter vehicleNumber<i>
      String vehicleNumberParam = ":vehicleNumber" + i;
      String condition;
      // With no end time only the lower bound applies, so the mapping matches trips planned at or
      // after its start.
      if(pilotVehicleMapping.getMappedEndTime() == null) {
        condition = " (lht.vehicle_number = " + vehicleNumberParam
            + " and lht.planned_timestamp >= "
            + pilotVehicleMapping.getMappedStartTime().getMillis() + ")";
      } else {
        condition = " (lht.vehicle_number = " + vehicleNumberParam
            + " and lht.planned_timestamp >= "
            + pilotVehicleMapping.getMappedStartTime().getMillis()
            + " and lht.planned_timestamp <= "
            + pilotVehicleMapping.getMappedEndTime().getMillis() + ")";
      }
      allConditions.add(condition);
    }
    if(!CollectionUtils.isEmpty(allConditions)) {
      // Two mappings give "where (lht.vehicle_number = :vehicleNumber0 and lht.planned_timestamp
      // >= 1000) OR (lht.vehicle_number = :vehicleNumber1 and ... >= 2000 and ... <= 3000)"; each
      // condition's leading space keeps OR apart from the next bracket.
      return result.replace("{$conditions}",
          "where" + allConditions.stream().collect(Collectors.joining(" OR")));
    } else
      return null;
  }
}
