/*
 * Flat record of four strings: a pilot employee code with a notification campaign, title and body.
 */
package com.dortavik.prime.tracking.pilot.common.pojo.notification;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotNotificationExcelEntry {

  /**
   * The fields have no access modifier, but Lombok still generates public getters and setters for
   * them.
   */
  String pilotEmpCode;
  String notificationCampaign;
  String notificationTitle;
  String notificationBody;
}
