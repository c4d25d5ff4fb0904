/*
 * Spring Data repository that loads active rating-remark settings, split by whether they apply to
 * primary pilots.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.RatingRemarksConfig;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RatingRemarksConfigRepository
    extends JpaRepository<RatingRemarksConfig, Long> {

  /**
   * Passing false returns the active configs flagged as not applicable to primary pilots; it does
   * not return every config.
   */
  List<RatingRemarksConfig> findByIsApplicableForPrimaryPilotAndIsActiveTrue(boolean isPrimaryPilot);
}
