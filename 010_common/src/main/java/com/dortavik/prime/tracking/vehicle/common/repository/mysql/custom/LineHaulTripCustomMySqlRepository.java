/*
 * Native SQL reads over line-haul trip data: one trip's details, vehicle info for a tracking row,
 * a placement-assurance report, vehicles currently inside client warehouses, running trip ids,
 * origin-destination rows and the pilot mapped to each trip. Each method runs one transactional
 * query through the Hibernate session behind the shared EntityManager. Rows are either bound by
 * alias onto DTO beans or read as raw Object[] columns cast to BigInteger. The methods share no
 * other state and need no call order.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql.custom;

import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleInfoTinyDto;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.vehicle.common.dto.PlacementAssuranceDto;
import com.dortavik.prime.tracking.vehicle.common.dto.TripUserDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.VehicleTripDetailDto;
import com.dortavik.prime.tracking.vehicle.common.dto.crm.TripOdPairBasicDto;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import lombok.extern.slf4j.Slf4j;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Repository
@Slf4j
public class LineHaulTripCustomMySqlRepository {

  @Autowired
  private EntityManager entityManager;

  @Transactional
  public VehicleTripDetailDto getLineHaulTrip(Long lineHaulTripId) {
    String sql = "SELECT lht.id AS lineHaulId, clr.client_route_name AS clientRouteName, rt.route_name AS routeName, " +
        "rt.via as via, vh.vehicle_number AS vehicleNumber, vh.vehicle_type AS vehicleType, cl.code AS clientCode, " +
        "lht.commodity_nature AS commodityNature, ctp.min_temperature AS minTemperature, ctp.max_temperature AS maxTemperature " +
        "FROM dortavik.line_haul_trip lht " +
        "LEFT JOIN dortavik.client_route clr ON lht.client_route_id = clr.id " +
        "LEFT JOIN dortavik.Route rt ON lht.actual_route_id = rt.id " +
        "LEFT JOIN dortavik.vehicle vh ON lht.vehicle_number = vh.vehicle_number " +
        "LEFT JOIN dortavik.Client cl ON lht.client_id = cl.id " +
        "LEFT JOIN dortavik.commodity_temperature ctp ON lht.commodity_id = ctp.commodity_id AND cl.id = ctp.client_id " +
        "WHERE lht.id = (:id) and lht.is_active = 1 ";

    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    query.setParameter("id", lineHaulTripId);
    query.setResultTransformer(Transformers.aliasToBean(VehicleTripDetailDto.class));
    Object res = query.list().get(0);
    return (VehicleTripDetailDto) res;
  }

  @Transactional
  public VehicleInfoTinyDto getVehicleInfoFromNodeTrackingId(Long trackingId) {
    // Both non_trip and line_haul_trip are joined on journey_id. The CASE takes the vehicle type
    // from the trip when journey_type is 'TRIP' and from non_trip otherwise. Commodity and client
    // code come only from the trip join, so they are null for other journey types.
    String sql = "select vnt.journey_id as journeyId, vnt.vehicle_number as vehicleNumber, " +
        "(case  vnt.journey_type when 'TRIP' then lht.vehicle_type else nt.vehicle_type end) as vehicleType, " +
        "vnt.journey_type as journeyType, lht.commodity_nature as commodityNature, clt.code as clientCode  " +
        "from vehicle_node_tracking vnt " +
        "left join non_trip nt on vnt.journey_id = nt.id " +
        "left join line_haul_trip lht on vnt.journey_id = lht.id " +
        "left join  Client clt on lht.client_id = clt.id " +
        "where vnt.id = (:id) ";

    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    query.setParameter("id", trackingId);
    query.setResultTransformer(Transformers.aliasToBean(VehicleInfoTinyDto.class));
    List resultList = query.list();
    // An unknown tracking id returns null instead of throwing.
    if(CollectionUtils.isEmpty(resultList))
      return null;
    Object res = query.list().get(0);
    return (VehicleInfoTinyDto) res;
  }

  @Transactional
  public List<PlacementAssuranceDto> getPlacementAssuranceDtoList(){
    // For each active trip, the correlated subqueries read the audit table in
    // last_updated_timestamp order. The previous vehicle and previous placement are the earliest
    // non-null audited values. lastUpdatedPlanningTime is the earliest audit time at which both
    // the vehicle and the placement equaled their current values. The window keeps trips placed
    // after now minus 864000000 ms, which is 10 days, so placement_timestamp must be in epoch
    // milliseconds. GROUP BY lht.id folds the rows from several delay records into one row per
    // trip.
    String sql =" select "
        + "lht.id as journeyId , "
        + "lht.trip_code as tripCode , "
        + "h.hub_code as hubCode , "
        + " (select ct.code from dortavik.line_haul_trip_AUD lhta inner join Client ct on ct.id = lhta.client_id where lhta.id=lht.id limit 1) as clientCode , "
        + " r.route_name as routeName , "
        + "(select lhta1.vehicle_number from dortavik.line_haul_trip_AUD lhta1  where lhta1.id=lht.id  and lhta1.vehicle_number is not null order by  lhta1.last_updated_timestamp limit 1) as previousVehicleNumber , "
        + "lht.vehicle_number as currentVehicleNumber ,  "
        + "(select lhta2.placement_timestamp from dortavik.line_haul_trip_AUD lhta2  where lhta2.id = lht.id and lhta2.placement_timestamp is not null order by  lhta2.last_updated_timestamp limit 1) as previousPlacementTimestamp ,  "
        + " lht.placement_timestamp as  finalPlacementTimestamp , "
        + "(select lhta.last_updated_timestamp from dortavik.line_haul_trip_AUD lhta where lhta.id = lht.id  and lhta.vehicle_number = lht.vehicle_number and lhta.placement_timestamp = lht.placement_timestamp and lhta.last_updated_timestamp is not null order by lhta.last_updated_timestamp limit 1) as lastUpdatedPlanningTime ,"
        + "lht.placed_timestamp  as actualPlacementTime , "
        + "lht.departure_timestamp as tripStartTimestamp ,  "
        + "lht.arrival_timestamp as tripEndTimestamp ,  "
        + "lhtpd.reason as placementDelayReason ,  "
        + "lhtpd.additional_reason as placementDelayAdditionalReason  ,"
        + "lhtpd.comments as comments  "
        + "from dortavik.line_haul_trip lht  "
        + "join dortavik.Route r  "
        + "on r.id = lht.actual_route_id "
        + "left join dortavik.client_route cr  "
        + "on cr.id = lht.client_route_id  "
        + "left join dortavik.Client_Ware_House cwh on cwh.id = cr.start_point_id   "
        + "left join dortavik.responsible_hub rh  "
        + "on rh.hub_id = cwh.hub_id  "
        + "left join dortavik.Hub h  "
        + "on h.id = rh.responsible_hub_id  "
        + "left join dortavik.line_haul_trip_placement_delay lhtpd  "
        + "on lhtpd.journey_id = lht.id  "
        + "where lht.is_active = 1  "
        + "and lht.placement_timestamp> ((unix_timestamp(now())*1000)-864000000 ) "
        + "group by lht.id ";
    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    query.setResultTransformer(Transformers.aliasToBean(PlacementAssuranceDto.class));
    return query.list();

  }

  @Transactional
  public Map<Long, Long> getVehiclesAtCwh(){
    String sql = " select node_id, count(*) from vehicle_node_tracking vnt "
        + "inner join line_haul_trip lht on lht.id = vnt.journey_id and vnt.journey_type = \"TRIP\" "
        + " and lht.is_active = 1 and vnt.is_active = 1  "
        + "and vnt.actual_in_timestamp is not null and vnt.actual_out_timestamp is null "
        + "and lht.closed_timestamp is null and lht.departure_timestamp is not null "
        + "and vnt.node_type = \"CLIENT_WAREHOUSE\" group by node_id ";
    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    List data = query.list();
    Map<Long, Long> retMap = new HashMap<>();
    for(Object row: data) {
      BigInteger cwhId = (BigInteger) ((Object[]) row)[0];
      BigInteger vehicleCount = (BigInteger) ((Object[]) row)[1];
      retMap.put(cwhId.longValue(), vehicleCount.longValue());
    }
    return retMap;
  }

  @Transactional
  public List<String> getVehiclesAtCwh(Long cwhId){
    String sql = " select vnt.vehicle_number from vehicle_node_tracking vnt "
        + " inner join line_haul_trip lht on lht.id = vnt.journey_id and vnt.journey_type = \"TRIP\" "
        + "  and lht.is_active = 1 and vnt.is_active = 1  "
        + "  and vnt.actual_in_timestamp is not null and vnt.actual_out_timestamp is null "
        + " and lht.closed_timestamp is null and lht.departure_timestamp is not null "
        + " and vnt.node_type = \"CLIENT_WAREHOUSE\" "
        + "and vnt.node_id = "+cwhId;
    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    return query.list();
  }

  @Transactional
  public List<BigInteger> findJourneyIdsOfRunningTripsOrClosedAfter(Long timestamp) {
    String sql = "select lht.id from line_haul_trip lht where lht.is_active = 1 "
        + "and (lht.arrival_timestamp > "+timestamp
        + " or (lht.arrival_timestamp is null and lht.departure_timestamp is not null))";
    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    return query.list();
  }

  @Transactional
  public List<TripOdPairBasicDto> getTripOdPairDto(Long startTimestamp, Long endTimestamp) {
    String sql = "Select lh.id as trip_id, lh.trip_code, lh.vehicle_number, lh.vehicle_type,"
        + " c.code as client_code, lh.placement_timestamp as placement_time, lh.created_timestamp as creation_time,"
        + " Case c.business_owner when 'ALOK' then 'RZM' when 'BIMAL' then 'Green' when 'CHETAN' then 'Industrial' else 'Ecom' End as Client_type,"
        + " concat(left(h1.hub_code,3),'-',left(h2.hub_code,3)) as Route, lh.is_active as is_active from line_haul_trip lh"
        + " left join Client c on c.id = lh.client_id"
        + " left join client_route cr on cr.id = lh.client_route_id"
        + " left join Client_Ware_House cwh1 on cwh1.id = cr.start_point_id"
        + " left join responsible_hub rh1 on rh1.hub_id = cwh1.hub_id and rh1.is_active"
        + " left join Hub h1 on h1.id = rh1.responsible_hub_id"
        + " left join Client_Ware_House cwh2 on cwh2.id = cr.end_point_id"
        + " left join responsible_hub rh2 on rh2.hub_id = cwh2.hub_id and rh2.is_active"
        + " left join Hub h2 on h2.id = rh2.responsible_hub_id"
        + " where placement_timestamp > (:startTimestamp)"
        + " and placement_timestamp <= (:endTimestamp) ";
    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    query.setParameter("startTimestamp", startTimestamp);
    query.setParameter("endTimestamp", endTimestamp);
    query.setResultTransformer(Transformers.aliasToBean(TripOdPairBasicDto.class));
    return query.list();
  }

  @Transactional
  public Map<Long, Long> getLhtIdToPilotIdMap(List<Long> lhtIds) {
    log.info("lhtIds: {}", lhtIds);
    if (CollectionUtils.isEmpty(lhtIds)) {
      return Collections.emptyMap();
    }
    String queryString = "select lht.id as tripId, pvm.pilot_id as pilotId " +
        "from line_haul_trip lht left join pilot_vehicle_mapping pvm on pvm.vehicle_number " +
        "in (lht.vehicle_number) and ((lht.trip_status = 'CLOSED' " +
        "and pvm.mapped_start_time <= lht.closed_timestamp " +
        "and (pvm.mapped_end_time > lht.closed_timestamp or pvm.mapped_end_time is null)) or " +
        "(lht.trip_status != 'CLOSED' and pvm.mapped_end_time is null)) " +
        "where lht.id in (:lhtIds) ";

    List<Object[]> resultSets =
        entityManager.createNativeQuery(queryString).unwrap(SQLQuery.class)
            .setParameterList("lhtIds", lhtIds).list();
    log.info("query result {}", resultSets);
    Map<Long, Long> lhtIdToPilotIdMap = new HashMap<>();
    if (!CollectionUtils.isEmpty(resultSets)) {
      Map<Long, Long> map = new HashMap<>();
      for (Object[] x : resultSets) {
        // If several mappings match one trip, the last row read overwrites the earlier ones in the
        // map. Ids not found in line_haul_trip are absent from the map.
        map.put(((BigInteger) x[0]).longValue(), x[1]==null ? null : ((BigInteger) x[1]).longValue());
      }
      lhtIdToPilotIdMap = map;
    }
    return lhtIdToPilotIdMap;
  }

  @Transactional
  public User getPilotDetailsForLhtId(Long lhtId) {
    log.debug("lhtId: {}", lhtId);
    if (lhtId == null) {
      return null;
    }
    String queryString = "select u.id as id, u.emp_code as empCode, u.email as email, " +
        "u.contact_no as contactNo, u.first_name as firstName from line_haul_trip lht left join pilot_vehicle_mapping pvm " +
        "on pvm.vehicle_number = lht.vehicle_number and " +
        "((lht.trip_status = 'CLOSED' and pvm.mapped_start_time <= lht.closed_timestamp and " +
        "(pvm.mapped_end_time > lht.closed_timestamp or pvm.mapped_end_time is null)) or (lht.trip_status != 'CLOSED' " +
        "and pvm.mapped_end_time is null)) left join User u on u.id = pvm.pilot_id  " +
        "where lht.id = (:lhtId) ";

    SQLQuery query = ((Session)entityManager.getDelegate()).createSQLQuery(queryString);
    query.setParameter("lhtId", lhtId);
    query.addScalar("id", LongType.INSTANCE);
    query.addScalar("empCode");
    query.addScalar("email");
    query.addScalar("contactNo", StringType.INSTANCE);
    query.addScalar("firstName");
    query.setResultTransformer(Transformers.aliasToBean(User.class));
    List<User> result = query.list();
    if (CollectionUtils.isEmpty(result)) {
      return null;
    }
    return result.get(0);
  }

  @Transactional
  public Map<Long, User> getPilotDetailsForLhtIds(List<Long> lhtIds) {
    log.debug("lhtIds: {}", lhtIds);
    if (CollectionUtils.isEmpty(lhtIds)) {
      return Collections.emptyMap();
    }
        String queryString = "select lht.id as tripId, u.id as pilotId, u.emp_code as empCode, " +
        "u.email as email, u.contact_no as contactNo, u.first_name as firstName from line_haul_trip lht " +
        "left join pilot_vehicle_mapping pvm " +
        "on pvm.vehicle_number = lht.vehicle_number and ((lht.trip_status = 'CLOSED' " +
        "and pvm.mapped_start_time <= lht.closed_timestamp and (pvm.mapped_end_time > lht.closed_timestamp or " +
        "pvm.mapped_end_time is null)) or " +
        "(lht.trip_status != 'CLOSED' and pvm.mapped_end_time is null)) " +
        "left join User u on u.id = pvm.pilot_id  where lht.id in (:lhtIds) ";

    SQLQuery query = ((Session)entityManager.getDelegate()).createSQLQuery(queryString);
    query.setParameterList("lhtIds", lhtIds);
    query.addScalar("tripId");
    query.addScalar("pilotId");
    query.addScalar("empCode");
    query.addScalar("email");
    query.addScalar("contactNo");
    query.addScalar("firstName");
    query.setResultTransformer(Transformers.aliasToBean(TripUserDTO.class));
    List<TripUserDTO> result = query.list();
    if (CollectionUtils.isEmpty(result)) {
      return Collections.emptyMap();
    }
    log.debug("result {}", result);
    Map<Long, User> lhtIdToUserDetailsMap = new HashMap<>();
    for (TripUserDTO tripUserDTO: result) {
      User user = new User();
      // A trip without a mapped pilot still gets an empty User, never null. When several mappings
      // match a trip, the last row wins.
      if (tripUserDTO.getPilotId() != null) {
        user.setId(tripUserDTO.getPilotId().longValue());
        user.setEmpCode(tripUserDTO.getEmpCode());
        user.setEmail(tripUserDTO.getEmail());
        user.setContactNo(tripUserDTO.getContactNo() == null ? null : String.valueOf(tripUserDTO.getContactNo()));
        user.setFirstName(tripUserDTO.getFirstName());
      }
      lhtIdToUserDetailsMap.put(tripUserDTO.getTripId().longValue(), user);
    }
    return lhtIdToUserDetailsMap;
  }


}
