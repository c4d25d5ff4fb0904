/*
 * Generic response envelope carrying a numeric code, a message and optional validation errors.
 * Jackson omits null fields on output, so a missing error list or message does not appear in the
 * JSON at all.
 */
package com.dortavik.prime.tracking.pilot.common.dto.external;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@NoArgsConstructor
@ToString
public class VyomBaseResponseDto implements Serializable {
  private static final long serialVersionUID = 1012981356588067789L;
  private int code;
  private String message;
  private List<VyomValidationError> validationErrors;
}
