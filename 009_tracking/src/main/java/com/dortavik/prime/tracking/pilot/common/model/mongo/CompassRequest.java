/*
 * Mongo document for a request keyed by entity code and row code, carrying field values, a retry
 * counter, an acknowledgement status and error details. The static factory builds a request in its
 * starting state, and the hash method joins the two codes into one key string. Each code has its
 * own index, and a compound index covers entity code descending with row code ascending.
 */
package com.dortavik.prime.tracking.pilot.common.model.mongo;

import com.dortavik.prime.tracking.pilot.common.constants.payout.CompassIntegrationConstants;
import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassAcknowledgementStatus;

import java.beans.ConstructorProperties;

import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "compass_requests")
@Getter
@Setter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
        "id",
        "entityCode",
        "entityRowCode",
        "fieldValues",
        "retriesLeft",
        "consumedAtReceiver",
        "status",
        "appErrorCode",
        "errorMessage",
        "isActive"
})))
@NoArgsConstructor
@CompoundIndexes(value =
    {@CompoundIndex(name = "entityCodeAndEntityRowCodeIndex",
        def = "{'entityCode' : -1, 'entityRowCode' : 1}")
    })
public class CompassRequest {
  @Id
  private String id;

  @Indexed(name = "entityCodeIndex")
  private String entityCode;

  @Indexed(name = "entityRowCodeIndex")
  private String entityRowCode;

  private Object fieldValues;

  private Integer retriesLeft;

  private Boolean consumedAtReceiver;

  @Enumerated(EnumType.STRING)
  private CompassAcknowledgementStatus status;

  private Integer appErrorCode;

  private String errorMessage;

  private Boolean isActive;


  // Starts with the default retry count, not consumed, status CREATED and active; id stays null,
  // so Mongo assigns one on first save.
  @JsonIgnore
  public static CompassRequest getNewCompassRequest(String entityCode, String entityRowCode, Object fieldValues) {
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
  public String getCodeRowCodeHash(){
    // A null code prints as "null"; codes A and 12 give "A-12", but "A-B" with "C" collides with
    // "A" with "B-C".
    return this.entityCode + "-" + this.entityRowCode;
  }
}
