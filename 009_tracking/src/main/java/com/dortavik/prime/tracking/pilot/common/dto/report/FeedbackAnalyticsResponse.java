/*
 * Pairs one feedback question with its answer for analytics output; Lombok adds accessors, an
 * empty constructor and a two-argument constructor whose parameter names are published for
 * property-based construction.
 */
package com.dortavik.prime.tracking.pilot.common.dto.report;

import com.dortavik.prime.tracking.pilot.common.dto.external.FeedbackAnswerDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.FeedbackQuestionDto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"question", "answer"})))
@NoArgsConstructor
public class FeedbackAnalyticsResponse {

  FeedbackQuestionDto question;

  FeedbackAnswerDto answer;
}
