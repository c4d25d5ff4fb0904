/*
 * Base request type holding the client transaction reference; Bean Validation rejects a null
 * reference, though not an empty one.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class BaseTransactionDto {

  @NotNull
  private String clientTransactionRef;

}
