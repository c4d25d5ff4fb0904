/*
 * Spring Data repository for responsible_hub rows, filtered by hub and active flag.
 */
package com.dortavik.prime.tracking.common.repository.mysql;

import com.dortavik.prime.tracking.common.model.ResponsibleHub;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ResponsibleHubRepository extends JpaRepository<ResponsibleHub, Long> {

  /**
   * Derived query; gives an empty list, not null, when nothing matches.
   */
  List<ResponsibleHub> findByHubIdAndIsActive(Long hubId, Boolean isActive);
}
