/*
 * Spring Data repository for trip relations, adding one lookup by execution timestamp.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.TdsTripRelation;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TdsTripRelationRepository extends JpaRepository<TdsTripRelation, Long> {

  /**
   * Matches by exact equality, so callers must pass the same instant that was stored; an empty
   * list means no match.
   */
  List<TdsTripRelation> findByExecutionTimestamp(DateTime executionTimestamp);
}
