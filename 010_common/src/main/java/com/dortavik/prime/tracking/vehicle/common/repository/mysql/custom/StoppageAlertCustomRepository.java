/*
 * Runs two native MySQL reports on unscheduled stoppage alerts and maps the rows into DTOs by
 * column alias. Each report reaches a stoppage from a logged notification, going through the
 * notification queue and event tables. Both methods take the Hibernate Session from the JPA
 * EntityManager and bind the times and the pilot id as named parameters.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql.custom;

import com.dortavik.prime.tracking.pilot.common.dto.StoppageAlertPerformanceDto;
import com.dortavik.prime.tracking.pilot.common.dto.UnscheduledStoppagesRatingDetailsDto;

import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class StoppageAlertCustomRepository {
  @Autowired
  private EntityManager entityManager;

  /**
   * Returns the pilot id and the stoppage start and end for UNS stoppages that overlap the window.
   * Both comparisons are strict: a stoppage from 150 to 250 overlaps a window from 100 to 200,
   * while one starting at 200 does not. The query returns a row per notification log, so a
   * stoppage notified several times appears several times, and the inner joins drop logs that lack
   * a user or any row in the chain.
   */
  @Transactional
  public List<StoppageAlertPerformanceDto> findStoppageAlertsBetweenTime(Long startTime, Long endTime) {
    String sql = "select u.id as pilotId, sa.stoppage_start_timestamp as stoppageStartTime,sa" +
            ".stoppage_end_timestamp as stoppageEndTime from notification_logs as nl  \n" +
            "JOIN dortavik.User u ON nl.`user_id` = u.id \n" +
            "join notification_queue as nq on nq.id = nl.notification_trigger_id \n" +
            "join notification_events as ne on ne.id = nq.event_id  \n" +
            "join stoppage_alert as sa on sa.id = ne.sender_reference_id " +
            "where sa.node_type = 'UNS' and sa.stoppage_start_timestamp<(:endTime) and " +
            "sa.stoppage_end_timestamp>(:startTime)";
    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    query.setParameter("startTime", startTime);
    query.setParameter("endTime", endTime);
    query.setResultTransformer(Transformers.aliasToBean(StoppageAlertPerformanceDto.class));
    return query.list();

  }

  /**
   * Lists the UNS stoppages notified to one pilot whose notification generation time lies strictly
   * between startTime and endTime, which are bound to the fromTime and toTime parameters. The
   * WHERE conditions on sa and u discard the rows that the left joins would leave without a
   * stoppage or a user.
   */
  @Transactional
  public List<UnscheduledStoppagesRatingDetailsDto> findStoppageAlertsForPilotBetweenTime(Long pilotId, Long startTime,
      Long endTime) {
    // Displayed times add five and a half hours to from_unixtime of the millisecond value divided
    // by 1000. fromHub and toHub look up the previous and next tracked node, giving the hub code
    // for a PITSTOP node and the raw node id otherwise. latLong puts the Y coordinate before X,
    // and unsTime is the stoppage length in minutes rounded to two decimals, so 90000 ms gives
    // 1.5.
    String sql = "select u.emp_code as empCode, \n" +
            " addtime(from_unixtime(nl.sent_timestamp/1000),'5:30')  AS notificationGenerationTimestamp,\n" +
            "sa.vehicle_number as vehicleNumber,\n" +
            "(\n" +
            "select\n" +
            "case when vnt1.node_type = 'PITSTOP' then h1.hub_code else vnt1.node_id end\n" +
            "from stoppage_alert as sa1\n" +
            "left join vehicle_node_tracking as vnt1 on vnt1.id = sa1.prev_vnt_id\n" +
            "left join Hub as h1 on h1.id = vnt1.node_id\n" +
            "where sa1.is_active = 1 and sa1.notification_generation_timestamp is not null and sa1.id = sa.id\n" +
            ") as fromHub,\n" +
            "(\n" +
            "select\n" +
            "case when vnt2.node_type = 'PITSTOP' then h2.hub_code else vnt2.node_id end\n" +
            "from stoppage_alert as sa2\n" +
            "left join vehicle_node_tracking as vnt2 on vnt2.id = sa2.next_vnt_id\n" +
            "left join Hub as h2 on h2.id = vnt2.node_id\n" +
            "where sa2.is_active = 1 and sa2.notification_generation_timestamp is not null and sa2.id = sa.id\n" +
            ") as toHub,\n" +
            "sa.location_string as locationString,\n" +
            "concat(st_y(sa.stoppage_point),\",\" ,st_x(sa.stoppage_point)) as latLong,\n" +
            " addtime(from_unixtime(sa.stoppage_start_timestamp/1000),'5:30') as unsStartTimestamp,\n" +
            " addtime(from_unixtime(sa.stoppage_end_timestamp/1000),'5:30') as unsEndTimestamp,\n" +
            "round((sa.stoppage_end_timestamp - sa.stoppage_start_timestamp)/60000,2) as unsTime\n" +
            "from notification_logs as nl\n" +
            "left JOIN dortavik.User u ON nl.user_id = u.id\n" +
            "left join notification_queue as nq on nq.id = nl.notification_trigger_id\n" +
            "left join notification_events as ne on ne.id = nq.event_id\n" +
            "left join stoppage_alert as sa on sa.id = ne.sender_reference_id\n" +
            "left join line_haul_trip on line_haul_trip.id = sa.journey_id\n" +
            "where sa.node_type = 'UNS'\n" +
            "and  sa.notification_generation_timestamp > (:fromTime) and sa.notification_generation_timestamp < (:toTime)\n" +
            "and sa.notification_generation_timestamp is not null\n" +
            "and u.id=(:pilotId)";
    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    query.setParameter("pilotId", pilotId);
    query.setParameter("fromTime", startTime);
    query.setParameter("toTime", endTime);
    query.setResultTransformer(Transformers.aliasToBean(UnscheduledStoppagesRatingDetailsDto.class));
    return query.list();
  }

}
