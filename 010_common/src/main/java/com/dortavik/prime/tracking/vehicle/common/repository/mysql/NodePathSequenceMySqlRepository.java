/*
 * Spring Data JPA repository for NodePathSequence entities with Long ids.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.NodePathSequence;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NodePathSequenceMySqlRepository
    extends JpaRepository<NodePathSequence, Long> {
  /**
   * Derived query: returns only the active rows of one node path, ordered ascending by stop
   * sequence.
   */
  List<NodePathSequence> findByNodePathIdAndIsActiveIsTrueOrderByStopSequence(Long nodePathId);
}
