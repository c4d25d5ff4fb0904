/*
 * Reads for allocation-change reporting, issued as Hibernate native SQL through the injected
 * EntityManager and mapped by column alias onto report DTOs. getDetails lists allocation change
 * logs with the pilot's employee code and the linked activity's endpoints. getPilotIdAndInTime
 * returns, per activity, the pilot and the vehicle-in time at the activity's final planned node,
 * but only when that node is a client warehouse.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.custom;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.PilotAtNodeDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.PilotAllocationChangeLogReport;

import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class RcaToolRepository {

  @Autowired
  private EntityManager entityManager;

  /**
   * Active allocation change logs, optionally narrowed to one vehicle node tracking id and/or one
   * pilot (either may be null), with the pilot's code and the activity's start and end nodes;
   * newest first. The display fields (node names, creator name, current trip) are left for the
   * caller.
   */
  @Transactional
  @SuppressWarnings("unchecked")
  public List<PilotAllocationChangeLogReport> getDetails(Long vehicleNodeTrackingId, User pilot) {
    // The optional filters are appended only when their argument is non-null, and the binding
    // below uses the same checks, so the two must change together. The left joins keep logs whose
    // activity or user row is missing, with those columns null.
    String sql = "select pacl.id as id, pacl.duty_id as dutyId, pacl.activity_id as activityId, "
        + "pacl.vehicle_node_tracking_id as vehicleNodeTrackingId, pacl.pilot_id as pilotId, "
        + "u.emp_code as empCode, pacl.eta_at_action as etaAtAction, pacl.action_type as actionType, "
        + "pacl.pilot_role as pilotRole, pacl.transaction_id as transactionId, pacl.reason as reason, "
        + "pacl.node_id as nodeId, pacl.node_type as nodeType, pacl.old_node_id as oldNodeId, "
        + "pacl.old_node_type as oldNodeType, pa.start_node_id as startNodeId, "
        + "pa.is_active as isPilotActivityActive, pa.start_node_type as startNodeType, "
        + "pa.end_node_id as endNodeId, pa.end_node_type as endNodeType, "
        + "pacl.vehicle_number as vehicleNumber, pacl.created_by as createdBy, "
        + "pacl.created_timestamp as createdTimestamp "
        + "from pilot_allocation_change_log pacl "
        + "left join pilot_activity pa on pa.id = pacl.activity_id "
        + "left join User u on u.id = pacl.pilot_id "
        + "where pacl.is_active = 1 "
        + (vehicleNodeTrackingId != null ? "and pacl.vehicle_node_tracking_id = :vntId " : "")
        + (pilot != null ? "and pacl.pilot_id = :pilotId " : "")
        + "order by pacl.id desc";
    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    if (vehicleNodeTrackingId != null) {
      query.setParameter("vntId", vehicleNodeTrackingId);
    }
    if (pilot != null) {
      query.setParameter("pilotId", pilot.getId());
    }
    // aliasToBean sets each report property named by a column alias, so every alias must exist as
    // a property of PilotAllocationChangeLogReport.
    query.setResultTransformer(Transformers.aliasToBean(PilotAllocationChangeLogReport.class));
    return query.list();
  }

  /**
   * For each activity whose last planned node is a client warehouse, its pilot and the vehicle-in
   * time and node type at that node.
   */
  @Transactional
  @SuppressWarnings("unchecked")
  public List<PilotAtNodeDto> getPilotIdAndInTime(List<Long> activityIds) {
    // The plan join keeps only an active row whose node_sequence equals its own max_sequence and
    // whose type is CLIENT_WAREHOUSE. Because it is an inner join, activities whose last node has
    // any other type are dropped, and an activity with several such rows appears once per row.
    String sql = "select pa.pilot_id as pilotId, pap.actual_in_timestamp as vehicleInTime, "
        + "pap.node_type as nodeType from pilot_activity pa "
        + "join pilot_activity_plan pap on pap.pilot_activity_id = pa.id "
        + "and pap.node_sequence = pap.max_sequence and pap.is_active = 1 "
        + "and pap.node_type = :nodeType "
        + "where pa.id in (:activityIds)";
    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    query.setParameterList("activityIds", activityIds);
    query.setParameter("nodeType", NodeType.CLIENT_WAREHOUSE.name());
    query.setResultTransformer(Transformers.aliasToBean(PilotAtNodeDto.class));
    return query.list();
  }
}
