/*
 * A mutable bean describing a notification event: its type, template and group references,
 * schedule, time window, occurrence limit, completion flag and audit ids.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.ConditionalScheduleType;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationEventType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@NoArgsConstructor
@AllArgsConstructor
@ToString
@Getter
@Setter
@Builder
public class NotificationEventDto {

  private Long id;

  private NotificationEventType eventType;

  /**
   * The template and group are referenced here by id, whereas NotificationDto nests them as full
   * objects.
   */
  private Long notificationTemplateId;

  private Long groupId;

  /**
   * A plain String, with no format check in this class.
   */
  private String schedule;

  private ConditionalScheduleType conditionalScheduleType;

  private DateTime startTimestamp;

  private DateTime endTimestamp;

  /**
   * Boxed, so null is possible.
   */
  private Integer allowedOccurances;

  private Boolean isComplete;

  private Long createdBy;

  private Long lastUpdatedBy;

  private String senderReferenceName;

  private Long senderReferenceId;
}
