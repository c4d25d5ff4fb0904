/*
 * Spring Data repository resolving NodeHubMapping rows, which have Integer ids, by one hub code or
 * a list of codes.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeHubMapping;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NodeHubMappingRepository extends JpaRepository<NodeHubMapping, Integer> {

  List<NodeHubMapping> findByHubCodeIn(List<String> hubCodes);

  /**
   * Gives an empty Optional when no mapping exists; several matches throw instead.
   */
  Optional<NodeHubMapping> findByHubCode(String hubCode);

}
