/*
 * Wraps a list of question-and-answer pairs under a single response property, so that a payload
 * with an object at its top level can bind to it.
 */
package com.dortavik.prime.tracking.pilot.common.dto.report;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"response"})))
@NoArgsConstructor
public class FeedbackResponseWrapper {

  List<FeedbackAnalyticsResponse> response;

}
