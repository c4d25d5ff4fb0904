package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.Client;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClientMySqlRepository extends JpaRepository<Client, Integer>
{
  /**
   * Returns null when no client has this code.
   */
  Client findByCode(String code);
}
