/*
 * Finds the client-warehouse stops on the trip journeys that contain the given vehicle node
 * tracking ids, using a native query through the Hibernate Session.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql.custom;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class VehicleNodeTrackingCustomMysqlRepository {


  @PersistenceContext(unitName = "entityManagerFactory")
  private EntityManager entityManager;

  /**
   * Each Object[] holds journey_id, id, stop_sequence and node_id in that order, sorted by
   * journey. Every active CLIENT_WAREHOUSE stop of a TRIP journey is returned, not only the ids
   * passed in.
   */
  @Transactional
  public List<Object[]> findJourneyIdVntIdSeqForVntIds(List<Long> vntIds) {
    // Returns early because an empty list would produce an empty IN clause, which MySQL rejects.
    if (vntIds.isEmpty()) {
      return new ArrayList<>();
    }
    String sql = "select journey_id, id, stop_sequence, node_id from vehicle_node_tracking "
        + "where node_type = 'CLIENT_WAREHOUSE' "
        + "  AND is_active = true "
        + "  and journey_type = 'TRIP' "
        + "  and journey_id in (select distinct journey_id from vehicle_node_tracking where id in (:vntIds)) "
        + "group by journey_id, id, stop_sequence "
        + "order by journey_id ;";
    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    query.setParameterList("vntIds", vntIds);
    List<Object[]> resultList = query.list();

    return resultList;
  }

}
