/*
 * Entity mapped to the notification_logs table, where each row links a user and a notification
 * trigger to a delivery status, a data string, sent, delivered and opened times, and the user's
 * responses. Unlike the other entities here it does not extend AbstractEntity, so it carries only
 * the fields declared in it.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationStatusType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/** Class: NotificationHistory. */
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Entity
@Table(name = "notification_logs")
@Getter
@Setter
public class NotificationHistory {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "notification_trigger_id")
  private Long notificationTriggerId;

  @Column(name = "user_id")
  private Long userId;

  @Column(name = "notification_status")
  @Enumerated(EnumType.STRING)
  private NotificationStatusType notificationStatus;

  @Column(name = "data")
  private String data;

  /**
   * Each timestamp stays null until its stage is recorded, and no check here keeps the three in
   * order.
   */
  @Column(name = "sent_timestamp")
  private DateTime sentTimestamp;

  @Column(name = "delivered_timestamp")
  private DateTime deliveredTimestamp;

  @Column(name = "opened_timestamp")
  private DateTime openedTimestamp;

  /**
   * Boolean wrappers, so null, true and false are three distinct stored values.
   */
  @Column(name = "survey_answer")
  private Boolean surveyAnswer;

  @Column(name = "liked")
  private Boolean liked;
}
