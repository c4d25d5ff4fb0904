/*
 * Summarizes one notification: id, title, content, next execution time, sent, delivered and opened
 * counts, active flag and creation time; boxed types let any value be null, and Lombok generates
 * accessors and a builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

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
public class NotificationSummaryReportDto {

  private Long id;
  private String title;
  private String content;
  private DateTime nextExecutionAt;
  private Integer sentCount;
  private Integer deliveredCount;
  private Integer openedCount;
  private Boolean isActive;
  private DateTime createdTimestamp;
}
