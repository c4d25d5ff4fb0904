/*
 * Carries one stoppage alert a pilot still has to answer: its id, start time, duration in minutes
 * and the feedback options to choose from.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UnsFeedbackPilotPendingAlert {
  private Long stoppageAlertId;
  private DateTime stoppageStartTimestamp;
  private Integer stoppageDurationMinutes;
  private List<UnsFeedbackOptionDto> feedbackOptions;
}
