/*
 * Spring Data CRUD repository for pod submissions, looked up by trip id.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodSubmission;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PodSubmissionRepository extends CrudRepository<PodSubmission, Long> {

  /**
   * Returns an empty Optional when the trip has no submission.
   */
  Optional<PodSubmission> findByTripId(Long tripId);
}
