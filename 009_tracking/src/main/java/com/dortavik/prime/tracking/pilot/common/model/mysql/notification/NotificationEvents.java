/*
 * Entity for notification_events rows, each tying an event type and a target user type to a
 * notification template and a group. Each row also carries a schedule string, an occurrence limit,
 * a start-to-end window and the next planned execution time. Lombok generates only getters,
 * setters and toString, so rows are built with the implicit no-arguments constructor and then
 * filled through setters.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.ConditionalScheduleType;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationEventType;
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

import org.joda.time.DateTime;

/** Class: NotificationEvents. */
@Entity
@Table(name = "notification_events")
@Getter
@Setter
@ToString
public class NotificationEvents extends AbstractEntity {
  private static final long serialVersionUID = 1654060144737L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "event_type")
  @Enumerated(EnumType.STRING)
  private NotificationEventType eventType;

  @Column(name = "event_user_type")
  @Enumerated(EnumType.STRING)
  private NotificationGroupType eventUserType;

  @Column(name = "notification_template_id")
  private Long notificationTemplateId;

  @Column(name = "group_id")
  private Long groupId;

  @Column(name = "schedule")
  private String schedule;

  @Column(name = "conditional_schedule_type")
  @Enumerated(EnumType.STRING)
  private ConditionalScheduleType conditionalScheduleType;

  /**
   * The column keeps the spelling allowed_occurances, so the name in the annotation must match the
   * table even if the field is renamed.
   */
  @Column(name = "allowed_occurances")
  private Integer allowedOccurrences;

  @Column(name = "start_timestamp")
  private DateTime startTimestamp;

  @Column(name = "end_timestamp")
  private DateTime endTimestamp;

  @Column(name = "next_execution_at")
  private DateTime nextExecutionAt;

  /**
   * A Boolean wrapper, so it can be null as well as true or false; Lombok names its accessors
   * getIsComplete and setIsComplete.
   */
  @Column(name = "is_complete")
  private Boolean isComplete;

  @Column(name = "sender_reference_name")
  private String senderReferenceName;

  @Column(name = "sender_reference_id")
  private Long senderReferenceId;
}
