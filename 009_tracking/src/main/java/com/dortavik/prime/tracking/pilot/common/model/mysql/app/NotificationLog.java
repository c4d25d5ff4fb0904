/*
 * Log of a notification for a pilot activity. It records when the server sent it, when the client
 * called, and the notification type. Both times are stored as epoch milliseconds through
 * DateTimeConverter.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "notification_log")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NotificationLog {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_activity_id")
  private Long pilotActivityId;

  /**
   * Either timestamp may be null; nothing here requires both to be set.
   */
  @Column(name = "server_send_timestamp")
  private DateTime serverSendTimestamp;

  @Column(name = "client_call_timestamp")
  private DateTime clientCallTimestamp;

  /**
   * Stored by constant name, so PilotAppNotificationType constants must not be renamed.
   */
  @Column(name = "notification_type")
  @Enumerated(EnumType.STRING)
  private PilotAppNotificationType notificationType;

  /**
   * Leaves the id null for the IDENTITY insert. All four values are taken as given, with no check
   * that the client time comes after the server time.
   */
  public NotificationLog(Long pilotActivityId, DateTime serverSendTimestamp,
      DateTime clientCallTimestamp, PilotAppNotificationType notificationType) {
    this.pilotActivityId = pilotActivityId;
    this.serverSendTimestamp = serverSendTimestamp;
    this.clientCallTimestamp = clientCallTimestamp;
    this.notificationType = notificationType;
  }
}
