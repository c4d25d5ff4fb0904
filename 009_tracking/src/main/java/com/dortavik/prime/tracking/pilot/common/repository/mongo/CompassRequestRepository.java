/*
 * Spring Data MongoDB repository for CompassRequest documents keyed by String ids; each query is
 * derived from its method name, so renaming a method changes its query.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mongo;

import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassAcknowledgementStatus;
import com.dortavik.prime.tracking.pilot.common.model.mongo.CompassRequest;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CompassRequestRepository extends MongoRepository<CompassRequest, String> {

  List<CompassRequest> findByEntityCodeAndEntityRowCodeInAndIsActiveIsTrue(
      String entityCode, List<String> entityRowCodes);

  /**
   * Returns at most 1000 active requests of one entity with a listed status, retries left above
   * the bound and a row code above the given one, ordered by row code. Passing the last returned
   * row code continues after the previous batch.
   */
  List<CompassRequest> findTop1000ByEntityCodeAndStatusInAndRetriesLeftGreaterThanAndEntityRowCodeGreaterThanAndIsActiveIsTrueOrderByEntityRowCode(
      String entityCode, List<CompassAcknowledgementStatus> statuses, Integer retries,
      String entityRowCode);

  /**
   * Uses the same row-code batching, but filters by app error codes instead of status and retries.
   */
  List<CompassRequest> findTop1000ByEntityCodeAndAppErrorCodeInAndEntityRowCodeGreaterThanAndIsActiveIsTrueOrderByEntityRowCode(
      String entityCode, List<Integer> appErrorCodes, String entityRowCode);

}
