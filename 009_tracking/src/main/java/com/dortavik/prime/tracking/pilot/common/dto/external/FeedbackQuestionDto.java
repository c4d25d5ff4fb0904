/*
 * One feedback question with its id, OptionDto choices, input type, question text, extra text,
 * subtext and a mandatory flag.
 */
package com.dortavik.prime.tracking.pilot.common.dto.external;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties({ "id",
    "options", "inputType", "questionText", "text", "isMandatory", "questionSubText" }) }))
@NoArgsConstructor
@Setter
@Getter
public class FeedbackQuestionDto {

  Long id;

  List<OptionDto> options;

  String inputType;

  String questionText;

  String text;

  // Boxed Boolean, so null means no value was given, distinct from false.
  Boolean isMandatory;

  String questionSubText;

}
