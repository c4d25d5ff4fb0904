/*
 * Mongo document for one payout report entry, indexed by transaction id and duty id, holding
 * free-form field values, an active flag and an update time in epoch milliseconds. The factory
 * creates an active entry stamped with the current time.
 */
package com.dortavik.prime.tracking.pilot.common.model.mongo;

import java.beans.ConstructorProperties;
import java.math.BigInteger;

import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.joda.time.DateTime;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "pilot_payout_report")
@Getter
@Setter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
        "id",
        "transactionId",
        "dutyId",
        "fieldValues",
        "isActive",
        "updatedTime"
})))
@NoArgsConstructor
public class PilotPayoutReport {
  @Id
  private String id;

  @Indexed(name = "transactionIdIndex")
  private BigInteger transactionId;

  @Indexed(name = "dutyIdIndex")
  private Long dutyId;

  private Object fieldValues;

  private Boolean isActive;

  private Long updatedTime;

  @JsonIgnore
  public static PilotPayoutReport getNewPayoutReportRequestRequest(Long transactionId, Long dutyId, Object fieldValues) {
    return PilotPayoutReport.builder()
        .transactionId(BigInteger.valueOf(transactionId))
        .dutyId(dutyId)
        .fieldValues(fieldValues)
        .isActive(Boolean.TRUE)
        .updatedTime(DateTime.now().getMillis())
        .build();
  }
}
