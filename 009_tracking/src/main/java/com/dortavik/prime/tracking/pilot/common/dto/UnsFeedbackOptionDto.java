/*
 * Describes one feedback option by action key, display text, icon URL and a primary flag, built
 * through the builder or the constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@ToString
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"actionKey","displayText", "iconUrl", "isPrimary"})))
@NoArgsConstructor
public class UnsFeedbackOptionDto {
  private String actionKey;
  private String displayText;
  private String iconUrl;
  // As a boxed Boolean this can be null when unset, and Lombok names its getter getIsPrimary
  // rather than isPrimary.
  private Boolean isPrimary;
}
