/*
 * Bundles an event, a group and a template DTO into one object.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@ToString
@Getter
@Setter
@Builder
public class NotificationDto {

  private NotificationEventDto notificationEvent;

  private NotificationGroupDto notificationGroup;

  private NotificationTemplateDto notificationTemplate;
}
