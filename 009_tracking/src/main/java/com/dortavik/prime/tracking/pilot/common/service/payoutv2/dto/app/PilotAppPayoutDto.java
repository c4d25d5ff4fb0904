/*
 * Abstract base for payout responses, holding the payout type and total amount block that every
 * subtype shares.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppPayoutDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppPayoutType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include =
        JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "payoutType",
    visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = PilotAppHourlyPayoutDto.class, name = "HOURLY"),
    @JsonSubTypes.Type(value = PilotAppPayoutDetailsDto.class, name = "MONTHLY")
})
@ToString
public abstract class PilotAppPayoutDto {

  private PilotAppPayoutType payoutType;
  private PilotAppBlockDto totalAmount;
}
