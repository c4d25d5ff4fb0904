/*
 * Spring Data JPA repository for NodePaths entities keyed by Long ids.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.NodePaths;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NodePathsMySqlRepository
    extends JpaRepository<NodePaths, Long> {
  /**
   * Matches active rows by exact hash key and returns an empty list when none match.
   */
  List<NodePaths> findByHashKeyAndIsActiveIsTrue(String hashkey);
}
