/*
 * Finds active line-haul trips whose placement time falls in a window and whose audit history
 * holds more than one vehicle number, and returns their audit rows as DTOs. The native query runs
 * on the Hibernate session behind the injected EntityManager. Its rows are bound by column alias
 * onto VehicleChangeResultDTO and then copied into LineHaulTripAudVehicleNumberDTO with joda
 * DateTime timestamps.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql.custom;

import com.dortavik.prime.tracking.vehicle.common.dto.LineHaulTripAudVehicleNumberDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.VehicleChangeResultDTO;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Repository
public class LineHaulTripAudCustomRepository {

  @Autowired
  EntityManager entityManager;

  @Transactional
  public List<LineHaulTripAudVehicleNumberDTO> getAllVehicleRevisionIds(Long startTime,Long endTime) {
    // The inner query groups audit rows by trip and keeps only trips with more than one distinct
    // vehicle_number, meaning the vehicle changed. The outer DISTINCT applies to the whole
    // selected row, so each vehicle/trip/timestamp combination is returned once. Ordering by
    // last_updated_timestamp lists the vehicle changes in time order.
    String queryString = "select DISTINCT(aud.vehicle_number) as vehicleNumber, aud.id as lineHaulTripId " +
        ", aud.last_updated_timestamp as lastUpdatedTimestamp , aud.placement_timestamp as placementTimestamp " +
        " from line_haul_trip_AUD aud where aud.id in " +
        " ( select aud.id from line_haul_trip_AUD aud left join line_haul_trip lht on aud.id = lht.id" +
        " where  lht.placement_timestamp between ( :startTime) and ( :endTime) " +
        " and lht.is_active = 1" +
        " GROUP BY lht.id having count(distinct(aud.vehicle_number)) > 1) order by aud.last_updated_timestamp ";

    SQLQuery sqlQuery =
        ((Session) entityManager.getDelegate()).createSQLQuery(queryString);
    sqlQuery.setParameter("startTime",startTime);
    sqlQuery.setParameter("endTime",endTime);
    // aliasToBean needs every column alias in the SELECT to match a property of
    // VehicleChangeResultDTO.
    sqlQuery.setResultTransformer(Transformers.aliasToBean(VehicleChangeResultDTO.class));
    List<VehicleChangeResultDTO> resultSets = sqlQuery.list();
    // An empty result gives an empty list, never null.
    List<LineHaulTripAudVehicleNumberDTO> dtoList = new ArrayList<>(resultSets.size());
    if(!CollectionUtils.isEmpty(resultSets)){
      resultSets.forEach(resultSet -> {

        // The trip id and both timestamps are unboxed with longValue(), so these columns must be
        // non-null. The timestamps are read as epoch milliseconds by DateTime(long).
        dtoList.add(LineHaulTripAudVehicleNumberDTO.builder()
            .lineHaulTripId(Long.valueOf(resultSet.getLineHaulTripId().longValue()))
            .vehicleNumber(resultSet.getVehicleNumber())
            .lastUpdatedTimestamp(new DateTime(resultSet.getLastUpdatedTimestamp().longValue()))
            .placementTimestamp(new DateTime(resultSet.getPlacementTimestamp().longValue()))
            .build()
        );

      });
    }
    return dtoList;
  }

}
