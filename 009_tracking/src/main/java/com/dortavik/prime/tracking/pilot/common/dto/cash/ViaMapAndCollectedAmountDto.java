/*
 * Holds a map from string keys to string lists plus an advance amount, with getters and setters
 * declared per field.
 */
package com.dortavik.prime.tracking.pilot.common.dto.cash;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ViaMapAndCollectedAmountDto {

  /**
   * Both fields have no access modifier, so classes in the same package can reach them directly.
   */
  @Getter
  @Setter
  Map<String, List<String>> viaMap;

  @Getter
  @Setter
  Double advanceAmount;

}
