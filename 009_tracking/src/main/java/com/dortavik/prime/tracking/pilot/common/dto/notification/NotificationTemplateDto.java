/*
 * Lombok-generated data holder for a notification template, with getters, setters, a builder,
 * no-arg and all-args constructors and toString; it has no logic or validation, so any field may
 * be null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationAction;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@Builder
@NoArgsConstructor
@ToString
public class NotificationTemplateDto {

  private Long id;
  private String campaignName;
  private String notificationTitle;
  private String notificationContent;
  private String imageUrl;
  private NotificationType notificationType;
  private Long createdBy;
  private Long lastUpdatedBy;
  private String webpageUrl;
  private NotificationAction notificationAction;
  private String metadata;
  private String conversationId;
  /**
   * Held as a String rather than a time type, so nothing here parses or checks its format.
   */
  private String createTimeStamp;
  private String ticketTitle;

}
