/*
 * Mongo document for one entity row sent to a receiver, stored in the compass_requests collection
 * with an index on the row code. The factory method starts a request as created, active and
 * unconsumed with the default retry count, and the hash joins entity and row code so a row can be
 * matched across objects.
 */
package com.dortavik.prime.compassintegration.core.model.mongo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.compassintegration.core.constants.CompassIntegrationConstants;
import com.dortavik.prime.compassintegration.core.enums.CompassAcknowledgementStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
@Document(collection = "compass_requests")
public class CompassRequest {

  @Id
  private String id;

  private String entityCode;

  @Indexed(name = "entityRowCodeIndex")
  private String entityRowCode;

  /**
   * Held as Object so field values of any shape can be stored.
   */
  private Object fieldValues;

  private Integer retriesLeft;

  private Boolean consumedAtReceiver;

  private CompassAcknowledgementStatus status;

  private Integer appErrorCode;

  private String errorMessage;

  private Boolean isActive;

  @JsonIgnore
  public static CompassRequest getNewCompassRequest(
      String entityCode, String entityRowCode, Object fieldValues) {
    return CompassRequest.builder()
        .entityCode(entityCode)
        .entityRowCode(entityRowCode)
        .fieldValues(fieldValues)
        .retriesLeft(CompassIntegrationConstants.DEFAULT_RETRIES_LEFT_VALUE)
        .consumedAtReceiver(Boolean.FALSE)
        .status(CompassAcknowledgementStatus.CREATED)
        .isActive(Boolean.TRUE)
        .build();
  }

  @JsonIgnore
  public String getCodeRowCodeHash() {
    // Example: entity code "ORD" and row code "42" give "ORD-42"; a null part appears as the text
    // null.
    return entityCode + "-" + entityRowCode;
  }
}
