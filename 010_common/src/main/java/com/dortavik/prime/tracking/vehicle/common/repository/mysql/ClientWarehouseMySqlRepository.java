package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.ClientWarehouse;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClientWarehouseMySqlRepository extends JpaRepository<ClientWarehouse, Long> {

  /**
   * Returns null when no row has this id or it is inactive.
   */
  ClientWarehouse findByIdAndIsActiveIsTrue(Long id);

}
