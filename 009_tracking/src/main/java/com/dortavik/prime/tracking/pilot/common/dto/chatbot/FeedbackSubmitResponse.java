/*
 * Pairs one feedback response id with its question and answer objects, as items in
 * FeedbackResponseWrapper's list.
 */
package com.dortavik.prime.tracking.pilot.common.dto.chatbot;

import com.dortavik.prime.tracking.pilot.common.dto.external.FeedbackAnswerDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.FeedbackQuestionDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class FeedbackSubmitResponse {

  Long responseId;
  FeedbackQuestionDto question;
  FeedbackAnswerDto answer;
}
