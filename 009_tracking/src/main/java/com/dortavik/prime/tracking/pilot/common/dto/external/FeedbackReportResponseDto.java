/*
 * Pairs one FeedbackQuestionDto with its FeedbackAnswerDto; the constructor names questionDTO and
 * answerDTO match the fields so a mapper can bind them.
 */
package com.dortavik.prime.tracking.pilot.common.dto.external;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties({ "questionDTO", "answerDTO" }) }))
@NoArgsConstructor
@Setter
@Getter
public class FeedbackReportResponseDto {

  private FeedbackQuestionDto questionDTO;

  private FeedbackAnswerDto answerDTO;
}
