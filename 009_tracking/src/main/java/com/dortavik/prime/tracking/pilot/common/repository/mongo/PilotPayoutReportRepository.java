/*
 * Spring Data MongoDB repository for PilotPayoutReport documents; both derived finders return only
 * active reports that match any of the given transaction ids or duty ids.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mongo;

import com.dortavik.prime.tracking.pilot.common.model.mongo.PilotPayoutReport;

import java.math.BigInteger;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PilotPayoutReportRepository extends MongoRepository<PilotPayoutReport, String> {

  List<PilotPayoutReport> findByTransactionIdInAndIsActiveIsTrue(List<BigInteger> txnIds);

  List<PilotPayoutReport> findByDutyIdInAndIsActiveIsTrue(List<Long> dutyIds);
}
