/*
 * Read-only row code and consumed flag, parsed from JSON that may carry unknown fields.
 */
package com.dortavik.prime.compassintegration.core.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
public class CompassStatusPOJO {

  private String entityRowCode;
  private Boolean consumed;
}
