/*
 * Spring Data JPA repository for digitized field rows of pod trackings. It looks them up by pod
 * tracking, by row id, and by field name and cwh id.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodDigitizeTracking;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PodDigitizeTrackingRepository extends JpaRepository<PodDigitizeTracking,
    Long> {

  List<PodDigitizeTracking> findByPodTrackingIdAndIsActiveIsTrue(Long podTrackingId);

  List<PodDigitizeTracking> findByPodTrackingIdInAndIsActiveIsTrue(List<Long> podTrackingIds);

  /**
   * Unlike the finders around it, this one also returns inactive rows.
   */
  List<PodDigitizeTracking> findByPodTrackingId(Long podTrackingId);

  List<PodDigitizeTracking> findByIdInAndIsActiveIsTrue(List<Long> idList);

  List<PodDigitizeTracking> findByPodTrackingIdAndFieldNameInAndIsActiveIsTrue(Long podTrackingId,
                                                                               List<String> fieldNames);

  /**
   * Single-result lookup. It returns null when nothing matches, and Spring Data throws if more
   * than one active row matches.
   */
  PodDigitizeTracking findByPodTrackingIdAndCwhIdAndFieldNameAndIsActiveIsTrue(Long podTrackingId,
                                                                               Long cwhId,
                                                                               String fields);

}
