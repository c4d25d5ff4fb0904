/*
 * One feedback answer: free text, creator id, creation timestamp, the options the answerer chose
 * as OptionDto items, and a string-to-string metadata map.
 */
package com.dortavik.prime.tracking.pilot.common.dto.external;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties({ "answerText", "createdBy", "createdTimestamp", "selectedOptions", "metadata" }) }))
@NoArgsConstructor
@Setter
@Getter
public class FeedbackAnswerDto {

  String answerText;

  Long createdBy;

  // Long rather than DateTime, so the timestamp is a bare number whose unit this class does not
  // fix.
  Long createdTimestamp;

  List<OptionDto> selectedOptions;

  Map<String, String> metadata;

}
