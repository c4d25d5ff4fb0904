/*
 * Event naming the duty whose payout cashbook debit is to be calculated. It is keyed by the duty
 * id and gated by the PAYOUT_CASHBOOK_DEBIT_CALCULATION_EVENT control flag, and Lombok supplies
 * the accessors, constructors and builder.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.event;

import com.dortavik.prime.tracking.eda.event.AbstractEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.EventControlEnums;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PayoutCashbookDebitCalculationEvent extends AbstractEvent {

  private static final long serialVersionUID = -6822038559475903680L;

  private Long dutyId;

  @Override
  public String getKey() {
    // dutyId must be non-null, since calling toString on a null Long throws NullPointerException.
    return dutyId.toString();
  }

  public boolean isValid() {
    // Validity comes only from the control flag and never from this event's own fields.
    return EventControlEnums.PAYOUT_CASHBOOK_DEBIT_CALCULATION_EVENT.booleanValue();
  }
}
