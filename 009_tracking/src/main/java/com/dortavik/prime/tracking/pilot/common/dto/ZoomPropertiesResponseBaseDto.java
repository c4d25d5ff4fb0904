/*
 * Describes one configuration variable, its value, profile and active and session flags, with
 * getters only.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.Getter;

@Getter
public class ZoomPropertiesResponseBaseDto {

  private Long id;

  private String variableName;

  private String springProfile;

  private String variableValue;

  private Boolean isActive;

  private Boolean isSessionProperty;

}
