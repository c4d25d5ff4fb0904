/*
 * A pilot app notification: its PilotAppNotificationType with a payload typed as Object, so any
 * notification body can travel in it.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;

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
public class MileageUstaadNotificationDto {

  private PilotAppNotificationType notificationType;
  private Object notificationDto;

}
