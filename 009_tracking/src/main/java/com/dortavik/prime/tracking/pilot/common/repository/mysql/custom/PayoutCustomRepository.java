/*
 * Builds and runs native MySQL queries over pilot payout transactions, their references and
 * components, and returns ids, alias-mapped DTO rows or Hibernate entity tuples. Transaction
 * listing takes two steps. First, getTransactionIdsForFilters builds a WHERE from whichever
 * filters are present, pages the ids and counts pages. Then getTransactionsForFilters loads the
 * detailed rows for those ids and passes the paging values through. Every detailed row comes from
 * one shared template, which customTransactionQuery fills with a reference-join fragment and a
 * WHERE fragment and maps by alias onto CustomPilotPayoutTransaction. All methods share the
 * injected EntityManager and unwrap it to Hibernate query types.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.custom;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.custom.CustomPilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.CustomTransactionMonthlySummaryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Native queries over pilot_payout_transaction, pilot_payout_reference and pilot_payout_component
 * (times are stored as epoch millis). Every value goes in through a named parameter; only the
 * constant fragments below enter the query text.
 */
@Repository
public class PayoutCustomRepository {

  /**
   * One row per transaction and reference, with the pilot's code, name, contact and home hub.
   */
  private static final String CUSTOM_TRANSACTION_QUERY = "SELECT ppt.id AS transactionId, "
      + "ppr.reference_id AS dutyId, ppt.pilot_id AS pilotId, ppt.total_amount AS totalAmount, "
      + "ppt.status AS status, ppt.transaction_type AS transactionType, "
      + "ppt.start_timestamp AS transactionStartTime, ppt.end_timestamp AS transactionEndTime, "
      + "ppt.comments AS comments, u.emp_code AS pilotCode, "
      + "CAST(u.contact_no AS UNSIGNED) AS contact, h.hub_code AS hub, "
      + "CONCAT_WS(' ', u.first_name, u.last_name) AS pilotName, "
      + "ppr.reference_data AS referenceData, ppt.last_updated_by AS lastUpdatedBy "
      + "FROM pilot_payout_transaction ppt "
      + "LEFT JOIN pilot_payout_reference ppr ON ppr.payout_transaction_id = ppt.id "
      + "AND ppr.is_active %s "
      + "LEFT JOIN User u ON u.id = ppt.pilot_id "
      + "LEFT JOIN pilot_states ps ON ps.pilot_id = ppt.pilot_id AND ps.is_active "
      + "LEFT JOIN Hub h ON h.id = ps.parent_hub_id "
      + "WHERE %s "
      + "ORDER BY ppt.start_timestamp DESC, ppt.id DESC";

  /**
   * Shared FROM and WHERE tail of the id query and the count query, so both see the same rows. The
   * Hub join, through the pilot's active pilot_states row, is what lets the hubCode filter work.
   * The %s takes the joined clauses.
   */
  private static final String FILTER_FROM = "FROM pilot_payout_transaction ppt "
      + "LEFT JOIN pilot_states ps ON ps.pilot_id = ppt.pilot_id AND ps.is_active "
      + "LEFT JOIN Hub h ON h.id = ps.parent_hub_id "
      + "LEFT JOIN User u ON u.id = ppt.pilot_id WHERE %s";

  /**
   * Added to epoch seconds to get IST wall-clock values and subtracted to convert back; 19800
   * seconds is 5 h 30 min. It is a string because it is concatenated into SQL text.
   */
  private static final String IST_OFFSET_SECONDS = "19800";

  @Autowired
  private EntityManager entityManager;

  /**
   * Same filtering without the hub and is-active filters: it passes null for hubCode and isActive,
   * so neither clause is added.
   */
  @Transactional
  public PaginationDto getTransactionIdsForFilters(DateTime start, DateTime end,
      Boolean isCompassReport, DateTime updatedStart, DateTime updatedEnd, String comments,
      PilotPayoutTransactionType transactionType, List<String> referenceIds,
      ReferenceType referenceType, List<String> statuses, List<Long> pilotIds, int page,
      int pageSize) {
    return getTransactionIdsForFilters(start, end, isCompassReport, updatedStart, updatedEnd,
        comments, transactionType, referenceIds, referenceType, statuses, pilotIds, null, null,
        page, pageSize);
  }

  /**
   * One page (zero-based) of the ids of the transactions matching the filters, newest first, as
   * BigInteger, with the total page count. Transactions start between start and end; for a
   * compass report, transactions updated between updatedStart and updatedEnd match as well.
   */
  @Transactional
  public PaginationDto getTransactionIdsForFilters(DateTime start, DateTime end,
      Boolean isCompassReport, DateTime updatedStart, DateTime updatedEnd, String comments,
      PilotPayoutTransactionType transactionType, List<String> referenceIds,
      ReferenceType referenceType, List<String> statuses, List<Long> pilotIds, String hubCode,
      Boolean isActive, int page, int pageSize) {
    // Paging fields are set up front, so an early return still reports the requested page and size
    // with zero pages; on that path objects is never set.
    PaginationDto result = new PaginationDto();
    result.setPageSize(pageSize);
    result.setCurrentPage(page);
    result.setTotalPages(0);
    // Without both start and end there is no time window, and the method returns without querying.
    if (start == null || end == null) {
      return result;
    }
    // The update window counts only when both bounds are given; a single bound is ignored in the
    // clauses and in the binding below.
    boolean updatedWindow = updatedStart != null && updatedEnd != null;
    List<String> clauses = new ArrayList<>();
    // For a compass report the two windows are alternatives (start OR update). Otherwise both are
    // required, so a transaction must start in the first range and be updated in the second.
    if (Boolean.TRUE.equals(isCompassReport) && updatedWindow) {
      clauses.add("(ppt.start_timestamp BETWEEN (:start) AND (:end) "
          + "OR ppt.last_updated_timestamp BETWEEN (:updatedStart) AND (:updatedEnd))");
    } else {
      clauses.add("ppt.start_timestamp BETWEEN (:start) AND (:end)");
      if (updatedWindow) {
        clauses.add("ppt.last_updated_timestamp BETWEEN (:updatedStart) AND (:updatedEnd)");
      }
    }
    // StringUtils.isEmpty treats null and "" alike, so an empty comments string adds no filter.
    // The LIKE '%' wildcards reach the SQL intact because where is passed to String.format as an
    // argument, not as the format string.
    if (!StringUtils.isEmpty(comments)) {
      clauses.add("ppt.comments LIKE CONCAT('%', :comments, '%')");
    }
    if (transactionType != null) {
      clauses.add("ppt.transaction_type = (:transactionType)");
    }
    // The reference filter needs both ids and a type. EXISTS, rather than a join, keeps one id per
    // transaction even when several of its references match.
    if (!CollectionUtils.isEmpty(referenceIds) && referenceType != null) {
      clauses.add("EXISTS (SELECT 1 FROM pilot_payout_reference r "
          + "WHERE r.payout_transaction_id = ppt.id AND r.is_active "
          + "AND r.reference_type = (:referenceType) AND r.reference_id IN (:referenceIds))");
    }
    if (!CollectionUtils.isEmpty(statuses)) {
      clauses.add("ppt.status IN (:statuses)");
    }
    if (!CollectionUtils.isEmpty(pilotIds)) {
      clauses.add("ppt.pilot_id IN (:pilotIds)");
    }
    if (!StringUtils.isEmpty(hubCode)) {
      clauses.add("h.hub_code = (:hubCode)");
    }
    if (isActive != null) {
      clauses.add("ppt.is_active = (:isActive)");
    }
    // The start-window clause is always added, so where is never empty and the WHERE keyword
    // always has a condition.
    String where = String.join(" AND ", clauses);

    // Ordering by id after start_timestamp breaks ties, so page boundaries stay put between calls
    // when rows share a start time.
    Query query = entityManager.createNativeQuery(String.format(
        "SELECT ppt.id " + FILTER_FROM + " ORDER BY ppt.start_timestamp DESC, ppt.id DESC", where))
        .unwrap(Query.class);
    Query countQuery = entityManager
        .createNativeQuery(String.format("SELECT COUNT(*) " + FILTER_FROM, where))
        .unwrap(Query.class);
    // Both queries get the same bindings, and each binding is guarded by exactly the condition
    // that added its clause. A placeholder left unbound, or a name bound without its placeholder
    // in the text, makes the query fail, so these checks and the clause checks above must change
    // together.
    for (Query q : new Query[]{query, countQuery}) {
      q.setParameter("start", start.getMillis());
      q.setParameter("end", end.getMillis());
      if (updatedWindow) {
        q.setParameter("updatedStart", updatedStart.getMillis());
        q.setParameter("updatedEnd", updatedEnd.getMillis());
      }
      if (!StringUtils.isEmpty(comments)) {
        q.setParameter("comments", comments);
      }
      if (transactionType != null) {
        // Enums are bound by name(), so the column is compared with the constant's name as a
        // string.
        q.setParameter("transactionType", transactionType.name());
      }
      if (!CollectionUtils.isEmpty(referenceIds) && referenceType != null) {
        q.setParameter("referenceType", referenceType.name());
        q.setParameterList("referenceIds", referenceIds);
      }
      if (!CollectionUtils.isEmpty(statuses)) {
        q.setParameterList("statuses", statuses);
      }
      if (!CollectionUtils.isEmpty(pilotIds)) {
        q.setParameterList("pilotIds", pilotIds);
      }
      if (!StringUtils.isEmpty(hubCode)) {
        q.setParameter("hubCode", hubCode);
      }
      if (isActive != null) {
        q.setParameter("isActive", isActive);
      }
    }
    // Paging is zero-based: page 2 with pageSize 20 skips 40 ids and returns at most the next 20.
    query.setFirstResult(page * pageSize);
    query.setMaxResults(pageSize);
    long count = ((Number) countQuery.uniqueResult()).longValue();
    // Total pages rounds up: 45 matching transactions at 20 per page give 45 / 20 = 2.25, so 3
    // pages; 0 matches give 0.
    result.setTotalPages((int) Math.ceil((double) count / pageSize));
    // The objects are the raw id values the driver returns, not entities.
    result.setObjects(query.list());
    return result;
  }

  /**
   * The rows (CustomPilotPayoutTransaction) of the given transactions, keeping the paging values
   * of the id query. With referenceTypes, only references of those types are joined.
   */
  @Transactional
  public PaginationDto getTransactionsForFilters(List<Long> transactionIds, int totalPages,
      int pageSize, int currentPage, List<String> referenceTypes) {
    // Paging values are passed through from the id query rather than recomputed, since this query
    // sees only one page of ids.
    PaginationDto result = new PaginationDto();
    result.setTotalPages(totalPages);
    result.setPageSize(pageSize);
    result.setCurrentPage(currentPage);
    // An empty or null id list returns an empty objects list without querying.
    if (CollectionUtils.isEmpty(transactionIds)) {
      result.setObjects(new ArrayList<>());
      return result;
    }
    // The type filter goes into the LEFT JOIN's ON condition, not the WHERE, so a transaction with
    // no reference of those types still returns one row, with null dutyId and referenceData.
    boolean byType = !CollectionUtils.isEmpty(referenceTypes);
    // The template gives one row per transaction and joined reference, so a transaction with two
    // matching references yields two rows. Rows follow the template's start-time order, not the
    // order of transactionIds.
    Query query = customTransactionQuery(
        byType ? "AND ppr.reference_type IN (:referenceTypes)" : "",
        "ppt.id IN (:transactionIds)");
    query.setParameterList("transactionIds", transactionIds);
    if (byType) {
      query.setParameterList("referenceTypes", referenceTypes);
    }
    result.setObjects(query.list());
    return result;
  }

  /**
   * Rows of [PilotPayoutTransaction, PayoutReference] for the duties' PILOT_DUTY references.
   */
  @Transactional
  public List<Object[]> fetchPilotPayoutTransactions(List<Long> dutyIds) {
    if (CollectionUtils.isEmpty(dutyIds)) {
      return new ArrayList<>();
    }
    // {ppt.*} and {ppr.*} are Hibernate placeholders that expand to each mapped entity's columns
    // under the alias that addEntity registers below, so the two sets of aliases must match. A
    // transaction referenced by several of the duties appears once per reference, and rows are
    // ordered by transaction id.
    String sql = "SELECT {ppt.*}, {ppr.*}"
        + " FROM pilot_payout_reference ppr"
        + " JOIN pilot_payout_transaction ppt ON ppr.payout_transaction_id = ppt.id"
        + " WHERE ppr.is_active AND ppt.is_active"
        + "   AND ppr.reference_type = (:referenceType)"
        + "   AND ppr.reference_id IN (:dutyIds)"
        + " ORDER BY ppt.id";
    // getDelegate exposes the Hibernate Session, whose SQLQuery supports addEntity and the
    // {alias.*} placeholders.
    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    query.setParameter("referenceType", ReferenceType.PILOT_DUTY.name());
    query.setParameterList("dutyIds", dutyIds);
    // Each row's Object[] holds the entities in the order they are added: the transaction first,
    // then the reference.
    query.addEntity("ppt", PilotPayoutTransaction.class);
    query.addEntity("ppr", PayoutReference.class);
    return query.list();
  }

  /**
   * Rows of [PilotPayoutTransaction, PilotPayoutComponent, PayoutReference] of the active
   * INCENTIVE transactions raised for the duties (duty incentive references), one row per
   * component.
   */
  @Transactional
  public List<Object[]> fetchPilotExtraIncentive(List<Long> dutyIds) {
    if (CollectionUtils.isEmpty(dutyIds)) {
      return new ArrayList<>();
    }
    // The derived table groups the matching active references by transaction, so each transaction
    // joins a single reference row. Without it, a transaction linked to two of the duties would
    // repeat every component row. There is no ORDER BY, so row order is left to the database.
    String sql = "SELECT {ppt.*}, {ppc.*}, {ppr.*}"
        + " FROM (SELECT ppr_inner.*"
        + "       FROM pilot_payout_reference ppr_inner"
        + "       WHERE ppr_inner.is_active"
        + "         AND ppr_inner.reference_id IN (:dutyIds)"
        + "         AND ppr_inner.reference_type IN (:dutyReferenceTypes)"
        + "       GROUP BY ppr_inner.payout_transaction_id) AS ppr"
        + "          JOIN pilot_payout_transaction ppt ON ppr.payout_transaction_id = ppt.id"
        + "          JOIN pilot_payout_component ppc ON ppt.id = ppc.pilot_payout_transaction_id"
        + " WHERE ppt.transaction_type = (:transactionType)"
        + "   AND ppc.is_active"
        + "   AND ppt.is_active";
    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    query.setParameterList("dutyIds", dutyIds);
    // dutyIncentives is a set of ReferenceType; names() turns it into the string names stored in
    // reference_type.
    query.setParameterList("dutyReferenceTypes", names(PayoutV2Constants.dutyIncentives));
    query.setParameter("transactionType", PilotPayoutTransactionType.INCENTIVE.name());
    // Row arrays follow the order of these calls: transaction, component, reference.
    query.addEntity("ppt", PilotPayoutTransaction.class);
    query.addEntity("ppc", PilotPayoutComponent.class);
    query.addEntity("ppr", PayoutReference.class);
    return query.list();
  }

  /**
   * Rows of the given transactions joined with their references of the given types.
   */
  @Transactional
  public List<CustomPilotPayoutTransaction> getCustomTransactionsByTransactionId(
      List<Long> transactionIds, Set<ReferenceType> referenceTypes) {
    if (CollectionUtils.isEmpty(transactionIds)) {
      return new ArrayList<>();
    }
    // The type filter sits in the reference join, so a requested transaction without such a
    // reference still returns one row with null reference fields. Inactive transactions are
    // dropped by the WHERE.
    Query query = customTransactionQuery("AND ppr.reference_type IN (:referenceTypes)",
        "ppt.id IN (:transactionIds) AND ppt.is_active");
    query.setParameterList("transactionIds", transactionIds);
    query.setParameterList("referenceTypes", names(referenceTypes));
    return query.list();
  }

  /**
   * Rows of the active transactions that have a reference of the given types to one of the
   * reference (duty) ids.
   */
  @Transactional
  public List<CustomPilotPayoutTransaction> getCustomTransactionsByReferenceIds(
      List<Long> referenceIds, Set<ReferenceType> referenceTypes) {
    if (CollectionUtils.isEmpty(referenceIds)) {
      return new ArrayList<>();
    }
    // Filtering on ppr.reference_id in the WHERE drops rows whose reference join found nothing.
    // Only transactions holding a matching active reference come back, once per matching
    // reference.
    Query query = customTransactionQuery("AND ppr.reference_type IN (:referenceTypes)",
        "ppr.reference_id IN (:referenceIds) AND ppt.is_active");
    query.setParameterList("referenceIds", referenceIds);
    query.setParameterList("referenceTypes", names(referenceTypes));
    return query.list();
  }

  /**
   * One row per IST month (by transaction start), transaction type, status and payout of the
   * pilot's active transactions. startOfMonthInSeconds is the first instant of that IST month.
   */
  @Transactional
  public List<CustomTransactionMonthlySummaryDto> getTransactionSummaryListForPilotId(
      Long pilotId) {
    // Converts the millisecond start time to IST wall-clock time and truncates it to the first of
    // its month. DIV 1000 gives epoch seconds, adding 19800 shifts them to IST, DATE_ADD on the
    // epoch date yields that local datetime, and DATE_FORMAT keeps only year and month. A
    // transaction starting at 20:00 UTC on a month's last day is 01:30 IST the next day, so it
    // counts in the next month.
    String monthStart = "DATE_FORMAT(DATE_ADD('1970-01-01', INTERVAL (ppt.start_timestamp DIV 1000 + "
        + IST_OFFSET_SECONDS + ") SECOND), '%Y-%m-01')";
    // TIMESTAMPDIFF turns the IST month start back into seconds since the epoch date. Subtracting
    // 19800 converts that IST midnight to its UTC epoch second, which falls at 18:30 UTC on the
    // previous day. GROUP BY 1 refers to this first column, so each distinct month, status, type
    // and payout id gives one row, with no count.
    String sql = "SELECT CAST(TIMESTAMPDIFF(SECOND, '1970-01-01', " + monthStart + ") - "
        + IST_OFFSET_SECONDS + " AS UNSIGNED) AS startOfMonthInSeconds, "
        + "ppt.status AS status, ppt.transaction_type AS transactionType, "
        + "ppt.pilot_payout_id AS payoutId "
        + "FROM pilot_payout_transaction ppt "
        + "WHERE ppt.pilot_id = (:pilotId) AND ppt.is_active AND ppt.start_timestamp IS NOT NULL "
        + "GROUP BY 1, ppt.status, ppt.transaction_type, ppt.pilot_payout_id";
    // aliasToBean sets each DTO property named by a column alias, so every alias must match a
    // property of CustomTransactionMonthlySummaryDto.
    Query query = entityManager.createNativeQuery(sql).unwrap(Query.class)
        .setResultTransformer(Transformers.aliasToBean(CustomTransactionMonthlySummaryDto.class));
    query.setParameter("pilotId", pilotId);
    return query.list();
  }

  /**
   * referenceClause is appended to the reference join's ON condition and where fills the WHERE.
   * Both go into the SQL text verbatim, so callers pass only fixed fragments and put values in
   * named parameters.
   */
  private Query customTransactionQuery(String referenceClause, String where) {
    return entityManager
        .createNativeQuery(String.format(CUSTOM_TRANSACTION_QUERY, referenceClause, where))
        .unwrap(Query.class)
        .setResultTransformer(Transformers.aliasToBean(CustomPilotPayoutTransaction.class));
  }

  /**
   * A null set becomes an empty list rather than null.
   */
  private static List<String> names(Set<ReferenceType> referenceTypes) {
    return referenceTypes == null ? Collections.emptyList()
        : referenceTypes.stream().map(Enum::name).collect(Collectors.toList());
  }
}
