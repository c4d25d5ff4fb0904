/*
 * Spring Data repository reading NodeParam rows by hash among active rows, or by param name with a
 * caller-chosen active flag.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.NodeParamName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeParam;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NodeParamRepository extends JpaRepository<NodeParam, Long> {

  /**
   * Returns null when no active row has the hash.
   */
  NodeParam findByHashAndIsActiveIsTrue(String hash);

  List<NodeParam> findByParamAndIsActive(NodeParamName param, Boolean isActive);

}
