/*
 * Reads notification groups by type and active flag, and by id.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationGroupType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationGroup;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NotificationGroupRepository extends JpaRepository<NotificationGroup, Long> {

  /**
   * Matches any of the given types together with an exact isActive value.
   */
  public List<NotificationGroup> findByGroupTypeInAndIsActive(List<NotificationGroupType> groupTypes, Boolean isActive);
  /**
   * Redeclares the inherited lookup with the same signature; it yields an empty Optional when no
   * group has the id.
   */
  @Override
  public Optional<NotificationGroup> findById(Long id);
}
