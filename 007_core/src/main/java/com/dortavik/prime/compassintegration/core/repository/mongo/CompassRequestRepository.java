/*
 * Spring Data Mongo repository for compass requests whose queries are derived from the method
 * names, and every query keeps only active documents.
 */
package com.dortavik.prime.compassintegration.core.repository.mongo;

import com.dortavik.prime.compassintegration.core.enums.CompassAcknowledgementStatus;
import com.dortavik.prime.compassintegration.core.model.mongo.CompassRequest;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CompassRequestRepository extends MongoRepository<CompassRequest, String> {

  List<CompassRequest> findByEntityCodeAndEntityRowCodeInAndIsActiveIsTrue(
      String entityCode, List<String> entityRowCodes);

  /**
   * Returns at most 5000 rows ordered by row code and strictly above the given one, so passing a
   * page's last row code fetches the next page.
   */
  List<CompassRequest>
      findTop5000ByEntityCodeAndStatusInAndRetriesLeftGreaterThanAndEntityRowCodeGreaterThanAndIsActiveIsTrueOrderByEntityRowCode(
      String entityCode, List<CompassAcknowledgementStatus> statuses, Integer retriesLeft,
      String entityRowCode);

  /**
   * Pages the same way, selecting by error code instead of status and retries.
   */
  List<CompassRequest>
      findTop5000ByEntityCodeAndAppErrorCodeInAndEntityRowCodeGreaterThanAndIsActiveIsTrueOrderByEntityRowCode(
      String entityCode, List<Integer> appErrorCodes, String entityRowCode
  );
}
