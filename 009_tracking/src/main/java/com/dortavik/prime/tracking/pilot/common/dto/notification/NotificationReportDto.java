/*
 * Describes one notification report row: a person's name, pilot code and contact, a status, Joda
 * DateTime stamps for sent, delivered and opened, and two Boolean answers; Lombok generates
 * accessors, toString, a builder and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationStatusType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
@Builder
public class NotificationReportDto {

  private String firstName;
  private String lastName;
  private String pilotCode;
  private String pilotContact;
  private NotificationStatusType notificationStatusType;
  private DateTime sentTimestamp;
  private DateTime deliveredTimestamp;
  private DateTime openedTimestamp;
  /**
   * Boolean wrappers let these be null as well as true or false.
   */
  private Boolean surveyAnswer;
  private Boolean liked;
}
