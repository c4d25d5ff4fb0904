/*
 * Entity for notification_group rows, each naming a group of a given NotificationGroupType. Each
 * row holds two free-text columns, conditions_json and sql_logic, which the entity stores as plain
 * strings without parsing or validating them.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationGroupType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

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

/** Class: NotificationGroup. */
@Entity
@Table(name = "notification_group")
@Getter
@Setter
@ToString
public class NotificationGroup extends AbstractEntity {
  private static final long serialVersionUID = 1654060144739L;

  /**
   * Null until the row is inserted, when the identity column supplies it.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "group_name")
  private String groupName;

  /**
   * Persisted as the constant name rather than its ordinal.
   */
  @Column(name = "group_type")
  @Enumerated(EnumType.STRING)
  private NotificationGroupType groupType;

  @Column(name = "conditions_json")
  private String conditionsJson;

  @Column(name = "sql_logic")
  private String sqlLogic;
}
