/*
 * Describes one rating with the names and values of its numerator and denominator parameters, all
 * held as strings.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PerformanceParamDto {
  String rating;
  String numParamName;
  String numParamValue;
  String denomParamName;
  String denomParamValue;
  /**
   * Boxed, so it may be null besides true or false.
   */
  Boolean displayAByB;
}
