/*
 * Spring Data repository for Hub lookups by code (active only or any), by id list among active
 * hubs, and by active and availability flags.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface HubRepository extends JpaRepository<Hub, Long> {

  Hub findByCodeAndIsActiveIsTrue(String code);

  Hub findByCode(String code);

  List<Hub> findByIdInAndIsActiveIsTrue(List<Long> ids);

  /**
   * Both Boolean arguments are compared for equality, so each flag must match its column.
   */
  List<Hub> findByIsActiveAndHubAvailable(Boolean isActive, Boolean hubAvailable);

  List<Hub> findByIsActiveIsTrue();

}
