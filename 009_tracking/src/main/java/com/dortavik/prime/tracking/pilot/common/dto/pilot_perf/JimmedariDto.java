/*
 * Holds five pilot performance measures, each a PerformanceParamDto, and can build them from a
 * Gson JsonObject. The JSON constructor reads five fixed keys. Under each key it expects an object
 * whose rating, numerator and denominator members are read as strings. It looks up the numerator
 * and denominator display names in the ParameterNames maps using that same key.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import com.google.gson.JsonObject;
import com.dortavik.prime.tracking.pilot.common.constants.ParameterNames;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok's all-args constructor takes the five measures in declaration order, starting with
 * unscheduledStoppages, not in the order the JSON constructor sets them.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class JimmedariDto {

  PerformanceParamDto unscheduledStoppages;
  PerformanceParamDto overspeeding;
  PerformanceParamDto tripAccepted;
  PerformanceParamDto onTimeReporting;
  PerformanceParamDto pilotAppUsage;
  /**
   * Because it is static, the logger is left out of the generated constructors, getters, setters
   * and toString.
   */
  private static final Logger log = LoggerFactory.getLogger(JimmedariDto.class);

  public JimmedariDto(JsonObject jsonObject)
  {
    log.info("json OBJECT JimmedariDto {}",jsonObject);
    // Every key and its three members must be present: JsonObject.get returns null for a missing
    // member, so any gap ends the constructor with a NullPointerException.
    this.setTripAccepted(new PerformanceParamDto(jsonObject.get("trip-accepted").getAsJsonObject().get("rating").getAsString(),ParameterNames.NUMERATOR_PARAM_NAMES.get("trip-accepted"),jsonObject.get("trip-accepted").getAsJsonObject().get("numerator").getAsString(), ParameterNames.DENOMINATOR_PARAM_NAMES.get("trip-accepted"),jsonObject.get("trip-accepted").getAsJsonObject().get("denominator").getAsString(),true));
    this.setOnTimeReporting(new PerformanceParamDto(jsonObject.get("on-time-reporting").getAsJsonObject().get("rating").getAsString(),ParameterNames.NUMERATOR_PARAM_NAMES.get("on-time-reporting"),jsonObject.get("on-time-reporting").getAsJsonObject().get("numerator").getAsString(), ParameterNames.DENOMINATOR_PARAM_NAMES.get("on-time-reporting"),jsonObject.get("on-time-reporting").getAsJsonObject().get("denominator").getAsString(), true));
    // The last argument is the higherIsBetter flag; overspeeding and unscheduled stoppages pass
    // false, the other three pass true.
    this.setOverspeeding(new PerformanceParamDto(jsonObject.get("overspeeding").getAsJsonObject().get("rating").getAsString(),ParameterNames.NUMERATOR_PARAM_NAMES.get("overspeeding"),jsonObject.get("overspeeding").getAsJsonObject().get("numerator").getAsString(), ParameterNames.DENOMINATOR_PARAM_NAMES.get("overspeeding"),jsonObject.get("overspeeding").getAsJsonObject().get("denominator").getAsString(), false));
    this.setPilotAppUsage(new PerformanceParamDto(jsonObject.get("pilot-app-usage").getAsJsonObject().get("rating").getAsString(),ParameterNames.NUMERATOR_PARAM_NAMES.get("pilot-app-usage"),jsonObject.get("pilot-app-usage").getAsJsonObject().get("numerator").getAsString(), ParameterNames.DENOMINATOR_PARAM_NAMES.get("pilot-app-usage"),jsonObject.get("pilot-app-usage").getAsJsonObject().get("denominator").getAsString(), true));
    this.setUnscheduledStoppages(new PerformanceParamDto(jsonObject.get("unscheduled-stoppages").getAsJsonObject().get("rating").getAsString(),ParameterNames.NUMERATOR_PARAM_NAMES.get("unscheduled-stoppages"),jsonObject.get("unscheduled-stoppages").getAsJsonObject().get("numerator").getAsString(), ParameterNames.DENOMINATOR_PARAM_NAMES.get("unscheduled-stoppages"),jsonObject.get("unscheduled-stoppages").getAsJsonObject().get("denominator").getAsString(), false));

  }
}
