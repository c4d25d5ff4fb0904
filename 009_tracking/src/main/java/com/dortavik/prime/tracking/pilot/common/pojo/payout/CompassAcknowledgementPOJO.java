/*
 * Acknowledgement for one entity row, readable from JSON that has extra properties, carrying an
 * error message, consumed flag and app error code.
 */
package com.dortavik.prime.tracking.pilot.common.pojo.payout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(of = {"entityCode", "entityRowCode"})
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CompassAcknowledgementPOJO {

  private String entityCode;
  private String entityRowCode;
  private String errorMessage;
  private Boolean consumed;
  private Integer appErrorCode;

  // Joins the two keys with a hyphen, for example "A12" and "7" give "A12-7"; a null part appears
  // as "null".
  public String getCodeRowCodeHash() {
    return entityCode + "-" + entityRowCode;
  }
}
