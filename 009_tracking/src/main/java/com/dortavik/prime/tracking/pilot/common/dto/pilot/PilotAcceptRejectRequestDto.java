/*
 * Carries a trip action type and a reason, given either as a reason id or as free text in
 * customReason. JSON properties this class does not declare are ignored when reading.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.PilotTripActionType;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "actionType", "reasonId",
    "customReason" })))
@NoArgsConstructor
@Builder
public class PilotAcceptRejectRequestDto {

  private PilotTripActionType actionType;
  // Nothing here checks reasonId against customReason, so either, both or neither may be set.
  private Long reasonId;
  private String customReason;
}
