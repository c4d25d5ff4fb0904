/*
 * Holds one survey notification's rating record for an employee: its id, status, topic, title and
 * whether it was replied to. Lombok generates the builder and accessors for these fields only.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationStatusType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ReplyToSurveyQuestionsRatingDetailsDto extends BaseRatingDetailsDto {
  private String empCode;
  private Long notificationId;
  private NotificationStatusType notificationStatus;
  private String notificationTopic;
  private String notificationTitle;
  /**
   * Boxed, so null (not known) stays distinct from false.
   */
  private Boolean notificationReplied;
}
