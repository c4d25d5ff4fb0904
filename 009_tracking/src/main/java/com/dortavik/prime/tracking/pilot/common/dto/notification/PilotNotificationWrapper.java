/*
 * Generic envelope pairing a payload of any type T with a marker G bounded by
 * PilotAppNotificationType; unknown JSON properties are ignored when deserialised.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class PilotNotificationWrapper<T, G extends PilotAppNotificationType> {

  /**
   * Package-private fields; other packages reach them through the Lombok accessors.
   */
  G notificationType;
  T notificationDto;
}
