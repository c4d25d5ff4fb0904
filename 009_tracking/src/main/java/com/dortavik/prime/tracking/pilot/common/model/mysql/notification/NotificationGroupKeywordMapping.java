/*
 * Entity for notification_group_keyword_mapping, the group-type counterpart of
 * NotificationEventsKeywordMapping. Both extend NotificationKeywordMapping and declare their own
 * identity key, and this one adds a group type column.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationGroupType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/** Class: NotificationGroupKeywordMapping. */
@Getter
@Setter
@ToString
@Entity
@Table(name = "notification_group_keyword_mapping")
public class NotificationGroupKeywordMapping extends NotificationKeywordMapping {
  private static final long serialVersionUID = 1654060144740L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Stored by name, so rows stay readable if NotificationGroupType constants are reordered but not
   * if one is renamed.
   */
  @Column(name = "group_type")
  @Enumerated(EnumType.STRING)
  private NotificationGroupType groupType;
}
