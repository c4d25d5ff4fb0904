/*
 * Runs two hand-written SQL queries through the Hibernate Session behind the JPA EntityManager,
 * binding named parameters. One finds the last completed activity of a trip, and the other checks
 * whether a pilot is mapped in progress to a line-haul trip's vehicle.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app.custom;

import com.dortavik.prime.tracking.pilot.common.dto.app.LastActivityCustomDTO;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class PilotAppCustomQueryRepository {

  /**
   * The persistence context injected from the entityManagerFactory unit; each method unwraps its
   * Hibernate Session.
   */
  @Autowired
  @PersistenceContext(unitName = "entityManagerFactory")
  private EntityManager entityManager;

  /**
   * Limits the activities to completed ones at PITSTOP or CLIENT_WAREHOUSE nodes of the trip,
   * groups by activity, and keeps the one with the highest stop_sequence. It returns null when
   * none exists.
   */
  @Transactional
  public LastActivityCustomDTO findPilotLastActivity(Long tripId, boolean isPrimaryPilot) {
    String sql = "select" +
        "    u.first_name pilotName," +
        "    u.id pilotId," +
        "    pa.start_node_id startNodeId," +
        "    pa.start_node_type startNodeType," +
        "    pa.end_node_id endNodeId," +
        "    pa.end_node_type endNodeType," +
        "    pa.id activityId" +
        "  from" +
        "    vehicle_node_tracking vnt" +
        "    join pilot_activity_plan pap on vnt.id = pap.vehicle_node_tracking_id" +
        "    and pap.is_active = 1" +
        "    and vnt.is_active = 1" +
        "    join pilot_activity pa on pa.id = pap.pilot_activity_id" +
        "    and pa.is_active = 1" +
        "    join User u on u.id = pa.pilot_id" +
        "    and u.is_primary_pilot = (:isPrimaryPilot)" +
        "  where" +
        "    vnt.journey_id = (:tripId)" +
        "    and vnt.journey_type = 'TRIP'" +
        "    and activity_status = 'COMPLETED'" +
        "    and vnt.node_type in ('PITSTOP', 'CLIENT_WAREHOUSE')" +
        "  group by" +
        "    pa.id" +
        "  order by" +
        "    vnt.stop_sequence desc" +
        "  limit 1 ";

    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    query.setParameter("isPrimaryPilot", isPrimaryPilot);
    query.setParameter("tripId", tripId);
    // aliasToBean fills DTO properties by column alias, so each alias in the select must match a
    // DTO property name and type.
    query.setResultTransformer(Transformers.aliasToBean(LastActivityCustomDTO.class));
    List<LastActivityCustomDTO> res = query.list();
    return res.isEmpty() ? null : res.get(0);
  }

  @Transactional
  public boolean isValidPilotOnboardedForTrip(Long pilotId, Long lhtId) {

    String sql = "select" +
        "  pvm.id" +
        "  from pilot_vehicle_mapping pvm" +
        "  join  line_haul_trip lht on" +
        "  pvm.vehicle_number=lht.vehicle_number and pvm.pilot_id=:pilotId and pvm.mapping_status='IN_PROGRESS' " +
        " and pvm.is_active=1 " +
        " and lht.id=:lhtId ";

    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    query.setParameter("pilotId", pilotId);
    query.setParameter("lhtId", lhtId);
    List res = query.list();
    return !res.isEmpty();
  }
}
