/*
 * Message sent when a pilot accepts a duty, carrying an amount and free-form string metadata.
 * Jackson can create it through either the named all-args constructor or the no-arg constructor
 * plus setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events.cashless;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@Builder
@ToString
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"dutyId", "pilotId", "amount", "metadata"})}))
@NoArgsConstructor
public class DutyAcceptCashlessEvent {
  private Long dutyId;
  private Long pilotId;
  private Double amount;
  private Map<String,String> metadata;
}
