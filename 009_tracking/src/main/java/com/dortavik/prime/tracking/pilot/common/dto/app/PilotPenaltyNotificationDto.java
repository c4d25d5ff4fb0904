/*
 * Penalty notification payload for the pilot app. It holds a notification type, deadlines and
 * report times, lateness, rest hours and an amount.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotPenaltyNotificationDto {
  PilotAppNotificationType notificationType;

  DateTime confirmBy;

  DateTime expectedReportTime;

  DateTime actualReportTime;

  Long lateByMins;

  Long restHours;

  Double amount;

  /**
   * Short form for notifications that need only a type and amount; all other fields stay null.
   */
  public PilotPenaltyNotificationDto(PilotAppNotificationType notificationType, Double amount) {
    this.notificationType = notificationType;
    this.amount = amount;
  }
}
