/*
 * Pairs the reason name a pilot picked with the alert id it answers.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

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
public class UnsFeedbackResponseDto {
  private String reasonName;
  private Long alertId;
}
