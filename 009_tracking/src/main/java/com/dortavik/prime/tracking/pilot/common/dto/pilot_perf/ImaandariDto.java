/*
 * Wraps a single PerformanceParamDto. The JsonObject constructor only logs its input and sets a
 * fresh empty PerformanceParamDto, reading nothing from the JSON.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import com.google.gson.JsonObject;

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
public class ImaandariDto {

  PerformanceParamDto assetLoss;

  /**
   * The argument is used only for logging, so its content never affects the result.
   */
  public ImaandariDto(JsonObject jsonObject) {

    log.info("json OBJECT ImaandariDto {}", jsonObject);
    setAssetLoss(new PerformanceParamDto());
  }
}
