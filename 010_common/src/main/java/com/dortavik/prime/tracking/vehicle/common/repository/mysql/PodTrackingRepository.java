package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodTracking;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PodTrackingRepository extends JpaRepository<PodTracking, Long> {

  /**
   * Expects at most one active pod tracking per journey. Duplicates make the call throw.
   */
  PodTracking findByJourneyIdAndIsActiveIsTrue(Long journeyId);

  List<PodTracking> findByJourneyIdInAndIsActiveIsTrue(List<Long> journeyIds);

  PodTracking findByIdAndIsActiveIsTrue(Long podTrackingId);

  /**
   * Accepts any Iterable of ids, not just a List.
   */
  List<PodTracking> findByIdInAndIsActiveIsTrue(Iterable<Long> ids);

}
