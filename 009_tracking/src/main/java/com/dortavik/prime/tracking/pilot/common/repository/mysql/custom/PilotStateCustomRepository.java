/*
 * Reads the status panel rows for one hub by running a native MySQL query through the Hibernate
 * session behind the JPA EntityManager. The query starts from active pilot states and joins each
 * pilot's latest activity, leave, duty and completed duty. It turns raw millisecond timestamps
 * into hour deltas against the database clock. Each selected alias is copied by name into a
 * PrimePanelPilotData bean, so aliases and bean properties must stay in step.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.custom;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.PrimePanelPilotData;

import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class PilotStateCustomRepository {

  @Autowired
  private EntityManager entityManager;

  /**
   * Runs in a transaction so the entity manager has a live session when the query executes.
   */
  @Transactional
  public List<PrimePanelPilotData> getPilotsForHub(String hubCode) {

    // Stored times are epoch millis, so they are divided by 1000 before being subtracted from
    // unix_timestamp() seconds, and the difference divided by 3600 gives hours; a time of
    // 3,600,000 ms read when the clock is 10,800 s gives 2 hours. notAcceptedSinceTime also
    // subtracts 120*60 s, so it counts hours past the point two hours after the expected report
    // time. Latest rows are picked by max id per pilot, and an is-null branch keeps pilots who
    // have none; node_sequence 0 keeps only the first plan node.
    String sql =
        "SELECT h.hub_code AS homePs , ps.pilot_id AS pilotId, u.emp_code AS pilotCode, "
            + "CONCAT_WS(' ', COALESCE(u.first_name,''), COALESCE(u.last_name,'')) AS pilotName, "
            + "u.contact_no AS pilotContact, "
            + "if(pd.is_confirmed=0, \"NOT_ACCEPTED_DUTY\", ps.pilot_state) AS pilotState, "
            + "ps.vehicle_number as vehicleNumber, "
            + "if(ps.next_available_node_type = \"PITSTOP\", h2.hub_code, cwh.city) AS currentLocation, "
            + "if(ps.next_available_node_type = \"PITSTOP\", null, cwh.code) AS clientCode, "
            + "ps.next_available_node_type as currentLocationType,  "
            + "if(ps.pilot_state = \"WAITING_AT_NODE\",ps.next_availability_time, null) as availableCheckIn, "
            + "if(ps.pilot_state = \"WAITING_AT_NODE\",(unix_timestamp() - ps.next_availability_time/1000)/(3600),null) as availableSinceDeltaHrs, "
            + "if(pa.activity_status = \"IN_PROGRESS\", pa.actual_start_time, null) as tripStartTime, "
            + "if(pa.activity_status = \"IN_PROGRESS\", (unix_timestamp() - (pa.actual_start_time/1000))/3600 , null) as drivingTimeHrs, "
            + "if(pa.activity_status = \"IN_PROGRESS\", pa.expected_completion_time, null) as etaTimeToReach, "
            + "if(pa.activity_status = \"IN_PROGRESS\", if(pa.expected_completion_time/1000 < unix_timestamp(), 'Y','N'), '') as shouldHaveArrived, "
            + "if(ps.next_available_node_type = \"CLIENT_WAREHOUSE\", vnt.gps_in_timestamp, null) as vehcileGPSInTime, "
            + "if(ps.next_available_node_type = \"CLIENT_WAREHOUSE\", (unix_timestamp() - vnt.gps_in_timestamp/1000)/3600, null)  as deltaTime, "
            + "if(pd.is_confirmed = 0, pd.created_timestamp, null) as dutySendTime, "
            + "if(pd.is_confirmed = 0, (unix_timestamp() - pd.created_timestamp/1000)/3600,null) as dutyAcceptDeltaTime, "
            + "if(pd.is_confirmed = 0, (unix_timestamp() - pd.expected_report_time/1000 - 120*60)/3600,null) as notAcceptedSinceTime, "
            + "if(ps.pilot_state = \"REST\", opd.actual_completion_time, null) as lastDutyCompletionTime, "
            + "if(ps.pilot_state = \"LEAVE\", pl.start_time, null) as leaveStartDateTime,  "
            + "if(ps.pilot_state = \"LEAVE\", pl.end_time, null) as leaveEndDateTime "
            + "from pilot_states ps  "
            + "left join Hub h on ps.parent_hub_id = h.id "
            + "left join pilot_activity pa on pa.pilot_id = ps.pilot_id  "
            + "left join pilot_activity_plan pap on pa.id = pap.pilot_activity_id "
            + "left join vehicle_node_tracking vnt on pap.vehicle_node_tracking_id = vnt.id "
            + "left join User u on ps.pilot_id = u.id "
            + "left join pilot_leave pl on u.id = pl.pilot_id "
            + "left join Hub h2 on h2.id = ps.next_available_node_id "
            + "left join Client_Ware_House cwh on ps.next_available_node_id = cwh.id "
            + "left join pilot_duty pd on ps.pilot_id = pd.pilot_id "
            + "left join pilot_duty opd on ps.pilot_id = opd.pilot_id "
            + "where (pa.id in (select max(pa2.id) from pilot_activity pa2 group by pilot_id) "
            + "or pa.id is null) "
            + "and (pl.id in (select max(pl2.id) from pilot_leave pl2 group by pilot_id) "
            + " or pl.id is null) "
            + "and (pap.node_sequence = 0 or pap.node_sequence is null) and ps.is_active = 1 and u.emp_code not like \"%DR-T%\" "
            + "and u.is_active = 1 and (pd.id in (select max(pd3.id) from pilot_duty pd3 group by pilot_id) or pd.id is null) "
            + "and (opd.id in (select max(cpd.id) from pilot_duty cpd where cpd.duty_state = \"COMPLETED\" "
            + " group by pilot_id) "
            + "or opd.id is null) "
            + "and h.hub_code = (:hubCode)";

    // Unwrapping to a Hibernate Session assumes Hibernate is the JPA provider; another provider's
    // delegate would fail this cast.
    SQLQuery q = (((Session) entityManager.getDelegate())
        .createSQLQuery(sql));
    q.setParameter("hubCode", hubCode);
    // aliasToBean sets each column through the bean property with the same name as its alias, so
    // column types must match the property types.
    q.setResultTransformer(Transformers.aliasToBean(PrimePanelPilotData.class));

    return q.list();
  }
}
