/*
 * Looks up event keyword mappings by user type; Spring Data builds the query from the method name.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationGroupType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationEventsKeywordMapping;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NotificationEventKeywordMappingRepository
    extends JpaRepository<NotificationEventsKeywordMapping, Long> {
  /**
   * The argument is compared by equality with the eventUserType property, whatever the parameter
   * is called; no match gives an empty list.
   */
  public List<NotificationEventsKeywordMapping> findByEventUserType(NotificationGroupType groupType);
}
