/*
 * Finds group keyword mappings by group type, using a Spring Data query derived from the method
 * name.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationGroupType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationGroupKeywordMapping;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NotificationGroupKeywordMappingRepository
    extends JpaRepository<NotificationGroupKeywordMapping, Long> {
  /**
   * Compares groupType by equality and returns an empty list when nothing matches.
   */
  public List<NotificationGroupKeywordMapping> findByGroupType(NotificationGroupType groupType);
}
