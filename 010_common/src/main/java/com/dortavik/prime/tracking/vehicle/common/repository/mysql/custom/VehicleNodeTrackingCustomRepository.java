/*
 * Runs a native SQL query through the Hibernate session behind the JPA EntityManager. It finds
 * vehicle tracking rows at fuel pump nodes for open, active line-haul trips whose fuel-filling
 * vehicle request metadata names one of the given pumps. The rows are mapped straight into
 * VehicleFuelDetailsDTO beans.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql.custom;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType;
import com.dortavik.prime.tracking.vehicle.common.dto.VehicleFuelDetailsDTO;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class VehicleNodeTrackingCustomRepository {

  private static final Logger log = LoggerFactory.getLogger(VehicleNodeTrackingCustomRepository.class);

  @Autowired
  private EntityManager entityManager;

  @Transactional
  public List<VehicleFuelDetailsDTO> getFuelDetailsForHub(List<Long> nodeIds) {

    // Returning early also avoids running the query with an empty IN list.
    if (nodeIds.isEmpty()) {
      return new ArrayList<>();
    }

    StringBuilder sb = new StringBuilder();

    // Match requests whose meta data refers to one of the given fuel pumps
    for (int i = 0; i < nodeIds.size(); i++) {

      if (i != 0) {

        sb.append(" or ");
      }

      // For nodeIds [5, 9] this gives json_contains(meta_data, '{"fuelPumpId":5}') or
      // json_contains(meta_data, '{"fuelPumpId":9}'). The ids are written into the SQL text rather
      // than bound.
      sb.append(" json_contains(meta_data, '{\"fuelPumpId\":").append(nodeIds.get(i)).append("}') ");
    }

    log.info("json search string {}",sb.toString());

    StringBuilder queryBuilder = new StringBuilder();

    // The WHERE conditions on lht, vr and v drop any row where those left joins found no match.
    // Each result therefore has a trip, a FUEL_FILLING request and an active vehicle. A trip with
    // several such requests yields one row per request.
    String query =
        "select "
            + "vnt.id as trackingId, "
            + "lht.id as journeyId, "
            + "vr.id as vehicleRequestId, "
            + "lht.placed_timestamp as placedTimestamp, "
            + "lht.departure_timestamp as departureTimestamp, "
            + "vr.meta_data as metaData, "
            + "vnt.node_id as nodeId,"
            + "vnt.node_type as nodeType, "
            + "vnt.scheduled_in_timestamp as scheduledInTimestamp, "
            + "vnt.scheduled_out_timestamp as scheduledOutTimestamp, "
            + "vnt.eta as eta, "
            + "vnt.actual_in_timestamp as actualInTimestamp, "
            + "vnt.actual_out_timestamp as actualOutTimestamp, "
            + "v.vehicle_number as vehicleNumber, "
            + "v.fuel_sensor_status as fuelSensorStatus, "
            + "v.vehicle_type as vehicleType "
            + "from vehicle_node_tracking vnt "
            + "left join line_haul_trip lht on vnt.journey_id = lht.id "
            + "left join vehicle_request vr on vr.journey_id = lht.id "
            + "left join Vehicle v on lht.vehicle_number = v.vehicle_number "
            + "where "
            + "lht.is_active = 1 and "
            + "lht.placement_timestamp is not null and "
            + "lht.closed_timestamp is null and "
            + "vr.request_type =  :requestType "+ " and "
            + "vnt.node_id in ( :nodeIds )"+ " and "
            + "vnt.node_type = :nodeType"+ " and "
            + "v.is_active = 1 and "
            + "vnt.is_active = 1 ";

    queryBuilder.append(query);

    if (!sb.toString().isEmpty()) {

      // The OR terms are wrapped in parentheses so they do not escape the preceding AND
      // conditions.
      queryBuilder.append(" and (").append(sb.toString()).append(" )");
    }

    // Unwrapping with getDelegate only works when Hibernate is the JPA provider.
    SQLQuery sqlQuery = ((Session)entityManager.getDelegate()).createSQLQuery(queryBuilder.toString());

    sqlQuery.setParameter("requestType", VehicleRequestType.FUEL_FILLING.name());
    sqlQuery.setParameter("nodeType",NodeType.FUEL_PUMP.name());
    sqlQuery.setParameterList("nodeIds",nodeIds);
    // aliasToBean sets each column onto the DTO property with the same name as its alias. Renaming
    // an alias or a DTO property breaks the mapping.
    sqlQuery.setResultTransformer(Transformers.aliasToBean(VehicleFuelDetailsDTO.class));

    List<VehicleFuelDetailsDTO> resultSet  = sqlQuery.list();

    return resultSet;
  }


}
