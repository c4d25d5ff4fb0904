/*
 * Reports an upload outcome as a success flag plus messages keyed by Long. Equality compares both
 * fields, and instances come only from the builder or the all-args constructor.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
public class UploadComponentResultDto {

  private Map<Long, String> message;
  private Boolean isSuccessful;
}
