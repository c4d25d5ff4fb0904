package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import org.springframework.data.jpa.repository.Query;
import java.util.List;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Named apart from the pilot tracking core's repository of the same name, so both can be scanned.
 */
@Repository("vehicleClientMySqlRepository")
public interface ClientMySqlRepository extends JpaRepository<Client, Integer>
{
  /**
   * Returns null when no client has this code.
   */
  Client findByCode(String code);

  /**
   * Active clients of the MARKET category.
   */
  @Query(value = "select * from Client where category = 'MARKET' and is_active = 1", nativeQuery = true)
  List<Client> findMarketClientCodes();
}
