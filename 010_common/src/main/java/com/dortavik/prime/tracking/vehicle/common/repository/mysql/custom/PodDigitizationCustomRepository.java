/*
 * Builds and runs native MySQL queries over the POD tracking, document and digitization tables,
 * and maps each row into a DTO by column alias. Both public methods use one WHERE clause, which
 * generateAppender builds from commonAppender, so a filter added there changes the list and the
 * counts together. The list query also narrows rows with a HAVING clause that compares filled
 * fields with total fields, and it can page the results. The count query summarises the same
 * filtered rows without grouping them. Search text is escaped before it is placed in the SQL,
 * while hub ids and timestamps are concatenated directly.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql.custom;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.PodProgress;
import com.dortavik.prime.tracking.vehicle.common.dto.pod.PodDigitizeCountDto;
import com.dortavik.prime.tracking.vehicle.common.dto.pod.PodDigitizeResultDto;
import com.dortavik.prime.tracking.vehicle.common.enums.SearchControl;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class PodDigitizationCustomRepository {
  private static final Logger log = LoggerFactory.getLogger(PodDigitizationCustomRepository.class);

  @Autowired EntityManager entityManager;

  /**
   * Returns one row per pod tracking whose active documents are all APPROVED or MISSING, with
   * counts of filled and total digitization fields. The WHERE clause tests pdzt columns, so
   * trackings with no matching pod_digitize_tracking row drop out even though the join is a LEFT
   * JOIN.
   */
  @Transactional(readOnly = true)
  public List<PodDigitizeResultDto> getPodDigitizationList(DateTime from, DateTime to, Long responsibleHubId, String searchParam, SearchControl searchControl, PodProgress podProgress, Integer pageNo, Integer pageSize) {
    String appender = generateAppender(from, to, responsibleHubId, searchParam, searchControl, podProgress);
    String having = generateHavingForPodDigitizationList(podProgress);
    // The pdt subquery keeps a pod tracking only when every active document is APPROVED or
    // MISSING: with three documents, two APPROVED and one in another state, COUNT is 3 and SUM is
    // 2, so the tracking is excluded. completedFields counts distinct field rows that have a value
    // and totalFields counts all distinct field rows, so 3 filled of 5 gives 3 and 5.
    String sql = "SELECT pt.id                                                                               AS podTrackingId, " +
                 "pdzt.id                                                                             AS fieldId, " +
                 "pt.journey_id                                                                       AS journeyId, " +
                 "pt.vehicle_number                                                                   AS vehicleNumber, " +
                 "pt.trip_code                                                                        AS tripCode, " +
                 "lhtt.responsible_hub                                                                 AS responsibleHubId, " +
                 "pdt.pod_status                                                                      AS podDocStatus, " +
                 "pdt.last_updated_timestamp                                                          AS time, " +
                 "count(DISTINCT (CASE WHEN pdzt.field_value IS NOT NULL THEN pdzt.id ELSE NULL END)) AS completedFields, " +
                 "count(DISTINCT pdzt.id)                                                             AS totalFields, " +
                 "pt.is_digitization_allowed                                                          AS isDigitizationAllowed " +
                 "FROM pod_tracking_v4 AS pt " +
                 "  INNER JOIN (SELECT pod_tracking_id, pod_status, last_updated_timestamp " +
                 "              FROM pod_document_tracking_v4 " +
                 "              WHERE is_active = 1 " +
                 "              GROUP BY pod_tracking_id " +
                 "              HAVING COUNT(id) = SUM(CASE WHEN pod_status IN ('APPROVED', 'MISSING') THEN 1 ELSE 0 END)) AS pdt " +
                 "              ON pt.id = pdt.pod_tracking_id " +
                 "  LEFT JOIN pod_digitize_tracking AS pdzt ON pt.id = pdzt.pod_tracking_id " +
                 "  LEFT JOIN line_haul_trip AS lht ON pt.journey_id = lht.id " +
                 "  LEFT JOIN line_haul_trip_track AS lhtt ON pt.journey_id = lhtt.id " +
                 appender +
                 " GROUP BY pt.id " +
                 having +
                 " ORDER BY time DESC ";
    // Paging applies only when both values are given. pageNo is one-based, so pageNo 3 with
    // pageSize 20 appends "LIMIT 40, 20"; without both values every matching row is returned.
    if (null != pageNo && null != pageSize) {
      sql += "LIMIT " + ((pageNo - 1) * pageSize) + ", " + pageSize;
    }
    log.info("getPodDigitizationList query - {}", sql);
    SQLQuery sqlQuery = entityManager
            .createNativeQuery(sql)
            .unwrap(SQLQuery.class);
    // aliasToBean sets the DTO property named by each column alias, so renaming an alias or a
    // property breaks the mapping.
    sqlQuery.setResultTransformer(Transformers.aliasToBean(PodDigitizeResultDto.class));
    return sqlQuery.list();
  }

  /**
   * Counts pod trackings rather than fields. incompletedFields is the number of distinct trackings
   * that have at least one unfilled required field and allow digitization, notRequired is the same
   * count for trackings that do not allow it, and totalFields counts all distinct trackings that
   * pass the filters. A tracking with one filled and one empty field, where digitization is
   * allowed, adds 1 to incompletedFields and 1 to totalFields. There is no GROUP BY, so the list
   * holds a single row.
   */
  @Transactional(readOnly = true)
  public List<PodDigitizeCountDto> getStatusWisePodFieldCount(DateTime from, DateTime to, Long responsibleHubId, String searchParam, SearchControl searchControl) {
    String appender = generateAppender(from, to, responsibleHubId, searchParam, searchControl, null); //Fetching both inc completed and not required fields
    String sql = "SELECT count(DISTINCT (CASE " +
                 " WHEN (pdzt.field_value IS NULL AND pt.is_digitization_allowed = 1) THEN pt.id " +
                 " ELSE NULL END))                                                                       AS incompletedFields, " +
                 "count(DISTINCT (CASE " +
                 " WHEN (pdzt.field_value IS NULL AND pt.is_digitization_allowed = 0) THEN pt.id " +
                 " ELSE NULL END))                                                                       AS notRequired, " +
                 "count(DISTINCT pt.id)                                                                  AS totalFields " +
                 "FROM pod_tracking_v4 AS pt " +
                 "  INNER JOIN (SELECT pod_tracking_id, pod_status, last_updated_timestamp " +
                 "              FROM pod_document_tracking_v4 " +
                 "              WHERE is_active = 1 " +
                 "              GROUP BY pod_tracking_id " +
                 "              HAVING COUNT(id) = SUM(CASE WHEN pod_status IN ('APPROVED', 'MISSING') THEN 1 ELSE 0 END)) AS pdt " +
                 "              ON pt.id = pdt.pod_tracking_id " +
                 "  LEFT JOIN pod_digitize_tracking AS pdzt ON pt.id = pdzt.pod_tracking_id " +
                 "  LEFT JOIN line_haul_trip AS lht ON pt.journey_id = lht.id " +
                 "  LEFT JOIN line_haul_trip_track AS lhtt ON pt.journey_id = lhtt.id " +
                 appender;
    log.info("getStatusWisePodFieldCount query - {}", sql);
    SQLQuery sqlQuery = entityManager
            .createNativeQuery(sql)
            .unwrap(SQLQuery.class);
    sqlQuery.setResultTransformer(Transformers.aliasToBean(PodDigitizeCountDto.class));
    return sqlQuery.list();
  }

  /**
   * COMPLETE keeps groups whose filled count equals their total. Every other value, including
   * INCOMPLETE, NOT_REQUIRED and null, keeps groups with at least one unfilled field, so a
   * tracking with 3 of 5 fields filled is listed unless COMPLETE is asked for.
   */
  private String generateHavingForPodDigitizationList(PodProgress podProgress) {
    if (PodProgress.COMPLETE.equals(podProgress)) {
      return "HAVING count(DISTINCT (CASE WHEN pdzt.field_value IS NOT NULL THEN pdzt.id ELSE NULL END)) = count(DISTINCT pdzt.id)";
    }
    return "HAVING count(DISTINCT (CASE WHEN pdzt.field_value IS NOT NULL THEN pdzt.id ELSE NULL END)) != count(DISTINCT pdzt.id)";
  }

  /**
   * Joins the conditions with AND behind a single WHERE keyword. commonAppender always adds fixed
   * conditions, so the list is never empty and the empty-string result does not occur.
   */
  private String generateAppender(DateTime from, DateTime to, Long responsibleHubId, String searchParam, SearchControl searchControl, PodProgress podProgress) {
    List<String> appenders = commonAppender(from, to, responsibleHubId, searchParam, searchControl, podProgress);
    String appender = "";
    if (!appenders.isEmpty()) {
      appender = " WHERE " + String.join(" AND ", appenders);
    }
    return appender;
  }

  /**
   * Collects the filter conditions in order. from and to must be non-null because getMillis is
   * called on them; the range compares epoch milliseconds, and BETWEEN includes both ends.
   */
  private List<String> commonAppender(DateTime from, DateTime to, Long responsibleHubId, String searchParam, SearchControl searchControl, PodProgress podProgress) {
    List<String> appenders = new LinkedList<>();
    appenders.add("pt.is_active = 1");
    appenders.add("pdzt.field_label IS NOT NULL");
    appenders.add("pdzt.is_active = 1");
    appenders.add("pdt.last_updated_timestamp BETWEEN " + from.getMillis() + " AND " + to.getMillis());

    if (null != responsibleHubId) {
      appenders.add("lhtt.responsible_hub = " + responsibleHubId);
    }
    // Search applies only when both the control and the text are present. The trip-code filter has
    // a leading wildcard only, so "123" matches trip codes that end in 123, while the vehicle
    // number must match exactly. Other SearchControl values add no condition.
    if (null != searchControl && null != searchParam) {
      if (SearchControl.TRIP_CODE.equals(searchControl)) {
        appenders.add("pt.trip_code LIKE '%" + escapeSqlLiteral(searchParam) + "'");
      } else if (SearchControl.VEHICLE_NUMBER.equals(searchControl)) {
        appenders.add("pt.vehicle_number = '" + escapeSqlLiteral(searchParam) + "'");
      }
    }
    // INCOMPLETE restricts rows to trackings that allow digitization and NOT_REQUIRED to trackings
    // that do not; COMPLETE and null add no condition here.
    if (PodProgress.INCOMPLETE.equals(podProgress)) {
      appenders.add("pt.is_digitization_allowed = 1");
    } else if (PodProgress.NOT_REQUIRED.equals(podProgress)) {
      appenders.add("pt.is_digitization_allowed = 0");
    }
    // Only required fields count, both in the list's field counts and in the status counts.
    appenders.add("pdzt.is_required = 1");
    return appenders;
  }

  // Escapes a value for use inside a single-quoted MySQL string literal
  private static String escapeSqlLiteral(String value) {
    // Backslashes are doubled, then single quotes are doubled, so O'Neil\ becomes O''Neil\\. A
    // null value is returned as null, though the callers here check for null first.
    return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
  }
}
