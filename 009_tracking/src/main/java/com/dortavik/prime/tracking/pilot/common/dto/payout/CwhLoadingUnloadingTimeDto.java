/*
 * Holds a cwhId with its loading and unloading times, set together through one constructor or
 * later through setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import java.beans.ConstructorProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CwhLoadingUnloadingTimeDto {

  Long cwhId;

  Long loadingTime;

  Long unloadingTime;

  /**
   * The annotation names the parameters so tools that honour it, such as Jackson, can bind
   * properties to this constructor, as there is no no-args one.
   */
  @ConstructorProperties({"cwhId", "loadingTime", "unloadingTime"})
  public CwhLoadingUnloadingTimeDto(Long cwhId, Long loadingTime, Long unloadingTime) {
    this.cwhId = cwhId;
    this.loadingTime = loadingTime;
    this.unloadingTime = unloadingTime;
  }
}
