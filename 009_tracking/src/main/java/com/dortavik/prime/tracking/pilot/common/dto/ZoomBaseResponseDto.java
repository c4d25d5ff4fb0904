/*
 * Holds a response's status and error message, with getters only.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.Getter;

@Getter
public class ZoomBaseResponseDto {

  private String status;

  private String errorMessage;

}
