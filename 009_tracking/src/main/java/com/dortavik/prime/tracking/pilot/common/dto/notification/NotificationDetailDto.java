/*
 * A mutable bean describing one notification: campaign, title, content, image, type, like and
 * survey state, and send time.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class NotificationDetailDto {

  private String campaignName;

  private String notificationTitle;

  private String notificationContent;

  /**
   * Kept as a raw String, so no structure is enforced here.
   */
  private String metadata;

  private String imageUrl;

  private NotificationType notificationType;

  private Integer likedCount;

  /**
   * Boxed, so null can appear besides true and false, as with isLiked.
   */
  private Boolean surveyAnswer;

  private Boolean isLiked;

  /**
   * A Joda DateTime, which keeps its time zone along with the instant.
   */
  private DateTime sentTimestamp;
}
