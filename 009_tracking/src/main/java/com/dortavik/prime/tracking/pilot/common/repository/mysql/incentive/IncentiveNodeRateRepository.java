/*
 * Spring Data repository for IncentiveNodeRate. Its derived query returns the active rates of one
 * incentive type and subtype whose activation timestamp is at or before the given time, so rates
 * that activate later are left out; several rows may match.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.incentive;

import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.incentive.IncentiveNodeRate;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IncentiveNodeRateRepository extends JpaRepository<IncentiveNodeRate, Long> {

  List<IncentiveNodeRate> findByIncentiveTypeAndIncentiveSubTypeAndActivationTimestampLessThanEqualAndIsActiveTrue(
      IncentiveType incentiveType, IncentiveSubType incentiveSubType, DateTime timestamp);

}
