/*
 * Maps notification_template. A row holds a campaign name, title and content text, optional image
 * and web page URLs, and a metaData string. It also holds the NotificationType and
 * NotificationAction enums, stored by constant name.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationAction;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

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

@Entity
@Table(name = "notification_template")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NotificationTemplate extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "campaign_name")
  private String campaignName;

  @Column(name = "title")
  private String title;

  @Column(name = "content")
  private String content;

  @Column(name = "image_url")
  private String imageUrl;

  @Column(name = "webpage_url")
  private String webpageUrl;

  /**
   * metaData is kept as one string column, and its internal format is left to the code that writes
   * and reads it.
   */
  @Column(name = "meta_data")
  private String metaData;

  /**
   * Both enums are stored by name, so renaming a constant of either leaves rows holding the old
   * name unable to load.
   */
  @Column(name = "notification_type")
  @Enumerated(EnumType.STRING)
  private NotificationType notificationType;

  @Column(name = "notification_action")
  @Enumerated(EnumType.STRING)
  private NotificationAction notificationAction;

}
