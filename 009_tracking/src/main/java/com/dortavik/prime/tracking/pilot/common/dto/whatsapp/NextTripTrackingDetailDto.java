/*
 * Describes the trip a vehicle takes after its current one: the pending action details, journey
 * id, both addresses and the placed timestamp. It is built either by setters after the no-arg
 * constructor or through the named all-args constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.whatsapp;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
    "actionDetails",
    "journeyId",
    "loadingAddressDetail",
    "unloadingAddressDetail",
    "placedTimeStamp"})))
public @Getter @Setter class NextTripTrackingDetailDto {
  private ActionDetailsDto actionDetails;
  private Long journeyId;
  private CwhAddressDetailDto loadingAddressDetail;
  private CwhAddressDetailDto unloadingAddressDetail;
  private String placedTimeStamp;

  // Needed for setter-based binding, since the all-args constructor alone would force every field
  // to be supplied.
  public NextTripTrackingDetailDto() {}
}
