/*
 * Describes a survey with its title, description, source, submission policy and active window,
 * together with the report responses collected for it. The Lombok constructors let it be filled
 * all at once in ConstructorProperties order, or created empty and then set field by field.
 */
package com.dortavik.prime.tracking.pilot.common.dto.report;

import com.dortavik.prime.tracking.pilot.common.dto.external.FeedbackReportResponseDto;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "surveyTitle", "description",
                "source", "allowMultipleSubmission", "startTime", "endTime", "feedbackResponseDTOList"})))
@NoArgsConstructor
public class FeedbackResponse {

  Long id;

  String surveyTitle;

  String description;

  String source;

  // Boxed, so it may be null when the flag was not supplied, which is distinct from false.
  Boolean allowMultipleSubmission;

  DateTime startTime;

  DateTime endTime;

  List<FeedbackReportResponseDto> feedbackResponseDTOList;
}
