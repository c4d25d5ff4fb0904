/*
 * A request for a call to a contact number under a profile code, with string parameters and an
 * array of Long call-attempt values.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CallRequestDto {

  private String contactNumber;
  private String profileCode;
  private Map<String, String> parameters;
  private Long[] callAttempts;

}
