package com.dortavik.prime.compassintegration.core.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Unknown JSON fields are ignored, so extra fields from the consumer do not fail deserialization.
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Setter
@Getter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class CompassAcknowledgementPOJO {

  // Compass entity code.
  private String entityCode;

  // Row code of the entity sent to consumer.
  private String entityRowCode;

  // Error message derived during the processing of entity at consumer.
  private String errorMessage;

  // Flag signifying whether the message is being successfully consumed at consumer.
  private Boolean consumed;

  // Error Code for which entry is getting rejected
  private Integer appErrorCode;

  /**
   * Same format as CompassRequest.getCodeRowCodeHash; change both together or matching breaks.
   */
  public String getCodeRowCodeHash() {
    return entityCode + "-" + entityRowCode;
  }
}
