/*
 * Pairs a pilot id and a notification type mapper with a title and free-form template parameters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.PilotAppNotificationTypeMapper;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class GenericNotificationDto {
  private Long pilotId;
  private PilotAppNotificationTypeMapper notificationTypeMapper;
  private String title;
  /**
   * Declared as Object so any parameter shape fits; readers must know the concrete type to cast
   * it.
   */
  private Object templateParams;
}
