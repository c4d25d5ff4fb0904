/*
 * Spring Data repository for ClientWarehouse lookups by id, by id list, by active flag, or by a
 * state-code pattern among active rows.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ClientWarehouseMySqlRepository extends JpaRepository<ClientWarehouse, Long> {

  ClientWarehouse findByIdAndIsActiveIsTrue(Long id);

  List<ClientWarehouse> findByIdIn(List<Long> ids);

  List<ClientWarehouse> findByIsActiveIsTrue();

  /**
   * The argument is used as a LIKE pattern exactly as given, so any % wildcards must already be in
   * it.
   */
  List<ClientWarehouse> findByStateCodeLikeAndIsActiveIsTrue(String stateCode);

}
