/*
 * Mutable holder for one sent notification's details: topic, title, message, enum type and action,
 * optional URLs, trigger id and metadata string.
 */
package com.dortavik.prime.tracking.pilot.common.pojo.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationAction;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class SentNotificationData {

  /**
   * There is no builder, so the all-args constructor takes values in this declaration order;
   * reordering fields changes its parameter order.
   */
  private String topic;
  private String title;
  private String message;
  private NotificationType notificationType;
  private NotificationAction notificationAction;
  private String imageUrl;
  private String webviewUrl;
  private Long notificationTriggerId;
  private String metaData;
}
