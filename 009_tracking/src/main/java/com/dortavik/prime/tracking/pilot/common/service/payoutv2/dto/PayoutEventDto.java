/*
 * Describes one payout event for a pilot: the referenced record's id and ReferenceType, a time
 * window, and a ReferenceData payload such as PayoutCashbookDebitDto. Unknown JSON keys are
 * skipped when it is read.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
public class PayoutEventDto implements Serializable {

  private static final long serialVersionUID = 1654060144794L;

  private Long referenceId;
  private Long pilotId;
  private ReferenceType referenceType;
  private DateTime windowStartTimestamp;
  private DateTime windowEndTimestamp;
  private ReferenceData rawData;
  /**
   * A primitive boolean, so it is false when the JSON or the builder leaves it out.
   */
  private boolean ignoreInvalidUpdate;

}
