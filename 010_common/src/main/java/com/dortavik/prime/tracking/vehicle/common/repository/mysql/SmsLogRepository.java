/*
 * Spring Data JPA repository for SMS log rows. It finds active logs for one journey and one SMS
 * type.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.enums.SmsType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.SmsLog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SmsLogRepository extends JpaRepository<SmsLog, Long> {

  /**
   * Returns every active log of that type for the journey.
   */
  List<SmsLog> findByJourneyIdAndTypeAndIsActiveIsTrue(
      Long journeyId, SmsType type
  );

}
