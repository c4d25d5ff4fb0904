/*
 * Spring Data JPA repository for simulated indents. It looks them up by id list, by recurring
 * flag, and by simulation run id.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.SimulatedIndent;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SimulatedIndentRepository extends JpaRepository<SimulatedIndent, Long> {

  /**
   * Declares findAll with a List return type.
   */
  @Override
  List<SimulatedIndent> findAll();

  /**
   * Keeps only the listed indents whose recurring flag equals the given value.
   */
  List<SimulatedIndent> findByIdInAndIsRecurring(List<Long> indentIds, Boolean recurring);

  List<SimulatedIndent> findByIdIn(List<Long> indentIds);

  List<SimulatedIndent> findByRunId(Long runId);
}
