/*
 * Runs native SQL through the Hibernate session behind the JPA entity manager to fetch active
 * incentive payout transactions together with their components and payout references. Both queries
 * first reduce active pilot_payout_reference rows to one per payout_transaction_id, then join
 * transactions and components, and map each result row onto the three entities. The reference
 * types come from the trip and duty incentive sets in PayoutV2Constants. One query selects by trip
 * and duty ids, the other by the transaction's last update window.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.custom;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.joda.time.DateTime;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class BonusCustomMysqlRepository {

  /**
   * Injected from the persistence unit named entityManagerFactory; getDelegate is cast to a
   * Hibernate Session, so the provider must be Hibernate.
   */
  @PersistenceContext(unitName = "entityManagerFactory")
  private EntityManager entityManager;

  @Transactional
  public List<Object[]> findPilotExtraIncentive2(
      List<Long> pilotTripIds, List<Long> dutyIds) {

    Set<ReferenceType> tripIncentives = PayoutV2Constants.tripIncentives;
    Set<ReferenceType> dutyIncentives = PayoutV2Constants.dutyIncentives;
    // Enum names are bound as strings, so reference_type is compared against the constant names as
    // text.
    List<String> tripReferenceTypes = tripIncentives.stream().map(Enum::name)
        .collect(Collectors.toList());
    List<String> dutyReferenceTypes = dutyIncentives.stream().map(Enum::name)
        .collect(Collectors.toList());
    // Trip ids pair only with trip incentive types and duty ids only with duty types, so a duty id
    // equal to some trip id does not match under a trip type. Grouping by payout_transaction_id
    // leaves one reference row per transaction, so a transaction with several references is not
    // repeated. The outer WHERE on ppt columns drops any row where the joins found no transaction.
    String sql = "SELECT {ppt.*}, {ppc.*}, {ppr.*}"
        + " FROM (SELECT ppr_inner.*"
        + "       FROM pilot_payout_reference ppr_inner"
        + "       WHERE ppr_inner.is_active"
        + "         AND ((ppr_inner.reference_id IN (:pilotTripIds)"
        + "           AND ppr_inner.reference_type IN (:referenceTypes)) or ("
        + "                  (ppr_inner.reference_id IN (:dutyIds)"
        + "                      AND ppr_inner.reference_type IN (:dutyReferenceTypes))))"
        + "       GROUP BY ppr_inner.payout_transaction_id) AS ppr"
        + "          LEFT JOIN pilot_payout_transaction ppt ON ppr.payout_transaction_id = ppt.id"
        + "          RIGHT JOIN pilot_payout_component ppc ON ppt.id = ppc.pilot_payout_transaction_id"
        + " WHERE ppt.transaction_type = 'INCENTIVE'"
        + "   AND ppc.is_active"
        + "   AND ppt.is_active ";
    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    query.setParameterList("pilotTripIds", pilotTripIds);
    query.setParameterList("dutyIds", dutyIds);
    query.setParameterList("referenceTypes", tripReferenceTypes);
    query.setParameterList("dutyReferenceTypes", dutyReferenceTypes);
    // The order of these aliases makes each Object[] hold PilotPayoutTransaction,
    // PilotPayoutComponent and PayoutReference in that order; the {alias.*} placeholders expand to
    // each entity's mapped columns.
    query.addEntity("ppt", PilotPayoutTransaction.class);
    query.addEntity("ppc", PilotPayoutComponent.class);
    query.addEntity("ppr", PayoutReference.class);

    List<Object[]> resultList = query.list();
    return resultList;
  }


  @Transactional
  public List<Object[]> findPilotExtraIncentiveForUpdatedTimestampRange(DateTime updatedStart, DateTime updatedEnd) {

    Set<ReferenceType> tripIncentives = PayoutV2Constants.tripIncentives;
    Set<ReferenceType> dutyIncentives = PayoutV2Constants.dutyIncentives;
    // Trip and duty types go into one list because this query filters by type alone, with no id
    // restriction.
    List<String> referenceTypes = tripIncentives.stream().map(Enum::name)
        .collect(Collectors.toList());
    referenceTypes.addAll(dutyIncentives.stream().map(Enum::name)
        .collect(Collectors.toList()));
    // BETWEEN is inclusive, so a transaction updated exactly at updatedStart or at updatedEnd is
    // included.
    String sql = "SELECT {ppt.*}, {ppc.*}, {ppr.*} "
        + " FROM (SELECT ppr_inner.*"
        + "       FROM pilot_payout_reference ppr_inner"
        + "       WHERE ppr_inner.is_active"
        + "         AND ppr_inner.reference_type IN (:referenceTypes)"
        + "       GROUP BY ppr_inner.payout_transaction_id) AS ppr"
        + "          LEFT JOIN pilot_payout_transaction ppt ON ppr.payout_transaction_id = ppt.id"
        + "          RIGHT JOIN pilot_payout_component ppc ON ppt.id = ppc.pilot_payout_transaction_id "
        + " WHERE ppt.transaction_type = 'INCENTIVE'"
        + "   AND ppt.last_updated_timestamp BETWEEN (:updatedStart) AND (:updatedEnd)"
        + "   AND ppc.is_active"
        + "   AND ppt.is_active ";
    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    query.setParameterList("referenceTypes", referenceTypes);
    // Bound as epoch milliseconds, the unit last_updated_timestamp is compared in; a DateTime one
    // second after the epoch binds as 1000.
    query.setParameter("updatedStart", updatedStart.getMillis());
    query.setParameter("updatedEnd", updatedEnd.getMillis());
    query.addEntity("ppt", PilotPayoutTransaction.class);
    query.addEntity("ppc", PilotPayoutComponent.class);
    query.addEntity("ppr", PayoutReference.class);

    // One Object[] for each active component of each matching transaction.
    List<Object[]> resultList = query.list();
    return resultList;
  }
}
