/*
 * Builds six PerformanceParamDto values from a JSON object keyed by hyphenated parameter names.
 * For each key, the constructor reads the nested object's rating, numerator and denominator
 * strings. It pairs the numerator and denominator with display names that it looks up in
 * ParameterNames under the same key. Mileage adherence uses the MileagePerformanceParamDto
 * subtype, which also takes rating22 and rating32. The trailing boolean is false for idling and
 * volatility and true for the other four.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import com.google.gson.JsonObject;
import com.dortavik.prime.tracking.pilot.common.constants.ParameterNames;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class JawaabdariDto {

  /**
   * These fields are package-private and are also exposed through the Lombok getters and setters.
   */
  PerformanceParamDto tatAdherence;
  PerformanceParamDto volatility;
  PerformanceParamDto idling;
  PerformanceParamDto mileageAdherence;
  PerformanceParamDto pilotUtilization;
  PerformanceParamDto replyToSurveyQuestions;

  /**
   * Every key and sub-field must be present and must hold the expected kind of value. A missing
   * one makes get return null, so the chained call throws NullPointerException, and the getAs
   * methods throw on the wrong JSON kind. Either way the constructor throws and no partly built
   * object is returned.
   */
  public JawaabdariDto(JsonObject jsonObject) {
    log.info("json OBJECT JawaabdariDto {}", jsonObject);
    // Values are read as strings, and getAsString also accepts JSON numbers, so a rating of 4.5 in
    // the JSON becomes "4.5".
    setIdling(
        new PerformanceParamDto(jsonObject.get("idling").getAsJsonObject().get("rating").getAsString(),
            ParameterNames.NUMERATOR_PARAM_NAMES.get("idling"),
            jsonObject.get("idling").getAsJsonObject().get("numerator").getAsString(),
            ParameterNames.DENOMINATOR_PARAM_NAMES.get("idling"),
            jsonObject.get("idling").getAsJsonObject().get("denominator").getAsString(), false));
    // The object is stored in a PerformanceParamDto-typed field, so Java callers reach rating22
    // and rating32 only after casting to MileagePerformanceParamDto.
    setMileageAdherence(
        new MileagePerformanceParamDto(jsonObject.get("mileage-adherence").getAsJsonObject().get("rating").getAsString(),
            ParameterNames.NUMERATOR_PARAM_NAMES.get("mileage-adherence"),
            jsonObject.get("mileage-adherence").getAsJsonObject().get("numerator").getAsString(),
            ParameterNames.DENOMINATOR_PARAM_NAMES.get("mileage-adherence"),
            jsonObject.get("mileage-adherence").getAsJsonObject().get("denominator").getAsString(), true,
            jsonObject.get("mileage-adherence").getAsJsonObject().get("rating22").getAsString(),
            jsonObject.get("mileage-adherence").getAsJsonObject().get("rating32").getAsString()
        ));
    setPilotUtilization(
        new PerformanceParamDto(jsonObject.get("pilot-utilization").getAsJsonObject().get("rating").getAsString(),
            ParameterNames.NUMERATOR_PARAM_NAMES.get("pilot-utilization"),
            jsonObject.get("pilot-utilization").getAsJsonObject().get("numerator").getAsString(),
            ParameterNames.DENOMINATOR_PARAM_NAMES.get("pilot-utilization"),
            jsonObject.get("pilot-utilization").getAsJsonObject().get("denominator").getAsString(), true));
    setReplyToSurveyQuestions(
        new PerformanceParamDto(jsonObject.get("reply-to-survey-questions").getAsJsonObject().get("rating").getAsString(),
            ParameterNames.NUMERATOR_PARAM_NAMES.get("reply-to-survey-questions"),
            jsonObject.get("reply-to-survey-questions").getAsJsonObject().get("numerator").getAsString(),
            ParameterNames.DENOMINATOR_PARAM_NAMES.get("reply-to-survey-questions"),
            jsonObject.get("reply-to-survey-questions").getAsJsonObject().get("denominator").getAsString(), true));
    setTatAdherence(
        new PerformanceParamDto(jsonObject.get("tat-adherence").getAsJsonObject().get("rating").getAsString(),
            ParameterNames.NUMERATOR_PARAM_NAMES.get("tat-adherence"),
            jsonObject.get("tat-adherence").getAsJsonObject().get("numerator").getAsString(),
            ParameterNames.DENOMINATOR_PARAM_NAMES.get("tat-adherence"),
            jsonObject.get("tat-adherence").getAsJsonObject().get("denominator").getAsString(), true));
    // The setter order does not matter, because each call reads only its own key and none depends
    // on another field.
    setVolatility(
        new PerformanceParamDto(jsonObject.get("volatility").getAsJsonObject().get("rating").getAsString(),
            ParameterNames.NUMERATOR_PARAM_NAMES.get("volatility"),
            jsonObject.get("volatility").getAsJsonObject().get("numerator").getAsString(),
            ParameterNames.DENOMINATOR_PARAM_NAMES.get("volatility"),
            jsonObject.get("volatility").getAsJsonObject().get("denominator").getAsString(), false));

  }
}
