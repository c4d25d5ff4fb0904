/*
 * Spring Data JPA repository for pilot devices, read by user or by distinct ID with an explicit
 * active flag. It also counts a user's devices that run newer app builds.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotDevice;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

@Repository
public interface PilotDeviceRepository extends JpaRepository<PilotDevice, Long> {

  /**
   * The comparison is strict, so a device on exactly the given build number is not counted.
   */
  Integer countByUserIdAndAppBuildNumberGreaterThan(Long userId, Integer appBuildNumber);

  List<PilotDevice> findByDistinctIDAndIsActive(String distinctId, Boolean isActive);

  /**
   * For each of the users, the most recently created device with the given active flag.
   */
  @Query("select d from PilotDevice d where d.isActive = :isActive and d.userId in :userIds "
      + "and d.createdTimestamp = (select max(d2.createdTimestamp) from PilotDevice d2 "
      + "where d2.userId = d.userId and d2.isActive = :isActive)")
  List<PilotDevice> findByUserIdAndCreatedTimestampAndIsActive(@Param("isActive") boolean isActive,
      @Param("userIds") List<Long> userIds);

  List<PilotDevice> findByUserIdAndIsActive(Long userId, Boolean isActive);

  /**
   * Returns the newest device by created timestamp for the user and flag, or null when there is
   * none.
   */
  PilotDevice findTop1ByUserIdAndIsActiveOrderByCreatedTimestampDesc(Long userId, Boolean isActive);

}
