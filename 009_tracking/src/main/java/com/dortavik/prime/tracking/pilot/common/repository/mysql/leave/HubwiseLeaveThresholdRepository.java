/*
 * Spring Data JPA repository for stored HubwiseLeaveThreshold rows, with one lookup of a hub's
 * active row.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.leave;

import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.HubwiseLeaveThreshold;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HubwiseLeaveThresholdRepository extends JpaRepository<HubwiseLeaveThreshold, Long> {
  /**
   * Derived query keeps only rows flagged active for this hub; it returns null when none match.
   */
  HubwiseLeaveThreshold findTop1ByHubIdAndIsActiveTrue(Long hubId);
}
