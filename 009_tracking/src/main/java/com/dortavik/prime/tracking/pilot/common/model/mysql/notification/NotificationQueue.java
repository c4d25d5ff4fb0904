/*
 * Maps notification_queue, where each row ties an event id and a group id to a notification
 * template id.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.notification;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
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

@Entity
@Table(name = "notification_queue")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NotificationQueue extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "event_id")
  private Long eventId;

  @Column(name = "group_id")
  private Long groupId;

  /**
   * All three references are plain Long columns with no JPA association, so a template row is
   * never loaded with the queue row, and its existence is not checked here.
   */
  @Column(name = "notification_template_id")
  private Long notificationTemplateId;

}
