/*
 * Reads notification templates by id, either one at a time or only the active ones from a list.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.notification;

import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationTemplate;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NotificationTemplateRepository extends JpaRepository<NotificationTemplate, Long> {
  @Override
  public Optional<NotificationTemplate> findById(Long id);
  /**
   * Ids of inactive or missing templates are skipped, so the result can be shorter than the input;
   * with no OrderBy, the input order is not kept.
   */
  List<NotificationTemplate> findByIdInAndIsActiveIsTrue(List<Long> ids);
}
