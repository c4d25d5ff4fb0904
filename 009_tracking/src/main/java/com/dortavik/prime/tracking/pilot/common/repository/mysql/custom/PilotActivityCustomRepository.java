/*
 * Native MySQL lookups over pilot_activity through the injected EntityManager. One method matches
 * pilots against (pilot, duty) pairs given as text; it builds one pair of placeholders per entry
 * so that each number is bound as a parameter. The other returns the distinct start-to-end node
 * sections of completed activities in a time window, mapped to SectionDto.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.custom;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.sectionWisePreference.SectionDto;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class PilotActivityCustomRepository {

  @Autowired
  private EntityManager entityManager;

  /**
   * Pilot ids having an active activity in one of the statuses that starts at the node and belongs
   * to the pilot's given duty. Each entry of pilotIdToDutyIds is a tuple literal "(pilotId,dutyId)";
   * its two numbers are bound as parameters.
   */
  @Transactional
  @SuppressWarnings("unchecked")
  public List<BigInteger> findByPilotIdAndDutyIdInAndActivityStatusInAndStartNodeId(
      List<String> pilotIdToDutyIds, List<String> activityStatuses, Long startNodeId) {
    // Builds "(:p0,:d0),(:p1,:d1),..." with one tuple per entry; the indexes must match the
    // binding loop below.
    StringBuilder pairs = new StringBuilder();
    for (int i = 0; i < pilotIdToDutyIds.size(); i++) {
      pairs.append(i == 0 ? "" : ",").append("(:p").append(i).append(",:d").append(i).append(")");
    }
    String sql = "select distinct pilot_id from pilot_activity where (pilot_id, pilot_duty_id) in ("
        + pairs + ") and activity_status in (:statuses) and start_node_id = :startNodeId "
        + "and is_active = 1";
    Query query = entityManager.createNativeQuery(sql);
    for (int i = 0; i < pilotIdToDutyIds.size(); i++) {
      // Strips parentheses and whitespace, then splits on the comma: "(12, 34)" becomes "12,34",
      // which binds p=12 and d=34. Each entry must hold two integers; anything else throws when
      // parsed or indexed.
      String[] ids = pilotIdToDutyIds.get(i).replaceAll("[()\\s]", "").split(",");
      query.setParameter("p" + i, Long.valueOf(ids[0]));
      query.setParameter("d" + i, Long.valueOf(ids[1]));
    }
    query.setParameter("statuses", activityStatuses);
    query.setParameter("startNodeId", startNodeId);
    return query.getResultList();
  }

  /**
   * Distinct (start node, end node) sections of active activities completed within
   * [startTime, endTime] (epoch millis).
   */
  @Transactional
  @SuppressWarnings("unchecked")
  public List<SectionDto> findSectionDtosOfActivitiesInDuration(Long startTime, Long endTime) {
    // Both node ids must be non-null, so every row yields two NodeDto values.
    String sql = "select distinct start_node_id, start_node_type, end_node_id, end_node_type "
        + "from pilot_activity where activity_status = 'COMPLETED' and is_active = 1 "
        + "and actual_completion_time between :startTime and :endTime "
        + "and start_node_id is not null and end_node_id is not null";
    List<Object[]> rows = entityManager.createNativeQuery(sql)
        .setParameter("startTime", startTime)
        .setParameter("endTime", endTime)
        .getResultList();
    // A LinkedHashSet keeps the query's row order and drops repeats under SectionDto's equality.
    Set<SectionDto> sections = new LinkedHashSet<>();
    for (Object[] row : rows) {
      // Node ids arrive as whatever numeric type the driver picks, hence the cast to Number. A
      // stored node type that is not a NodeType constant makes valueOf throw.
      sections.add(new SectionDto(
          new NodeDto(((Number) row[0]).longValue(), NodeType.valueOf(row[1].toString())),
          new NodeDto(((Number) row[2]).longValue(), NodeType.valueOf(row[3].toString()))));
    }
    return new ArrayList<>(sections);
  }
}
