/*
 * Carries the response for a pilot and VNT lookup: the request ids, the resolved pilot trip and
 * duty ids, and the cash context details taken from a CashlessTripContext.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.CashContextDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.CashlessTripContext;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.springframework.beans.BeanUtils;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pilotId", "startVntId", "pilotTripId", "pilotDutyId", "cashContextDetailDtos"})))
@Getter
@Setter
@ToString
public class TripContextPilotVntResponseDTO {

  private Long pilotId;
  private Long startVntId;
  private Long pilotTripId;
  private Long pilotDutyId;
  List<CashContextDetailDto> cashContextDetailDtos;

  public TripContextPilotVntResponseDTO(TripContextPilotVntRequestDTO requestDTO, Long pilotTripId, Long pilotDutyId,
      CashlessTripContext context) {
    // Spring copies pilotId and startVntId by matching the request's getters to this object's
    // setters, so renaming either field on one side would drop that value without an error.
    BeanUtils.copyProperties(requestDTO, this);
    this.pilotTripId = pilotTripId;
    this.pilotDutyId = pilotDutyId;
    // A null context yields Collections.emptyList(), which is immutable, so callers adding to this
    // list would get UnsupportedOperationException.
    this.cashContextDetailDtos = Objects.nonNull(context) ? context.getCashContextDetailDtos() : Collections
        .emptyList();
  }

  // Unlike the other constructor, this one leaves pilotId and startVntId null.
  public TripContextPilotVntResponseDTO(Long pilotTripId, Long pilotDutyId, CashlessTripContext context) {
    this.pilotTripId = pilotTripId;
    this.pilotDutyId = pilotDutyId;
    this.cashContextDetailDtos = Objects.nonNull(context) ? context.getCashContextDetailDtos() : Collections
        .emptyList();
  }

}
