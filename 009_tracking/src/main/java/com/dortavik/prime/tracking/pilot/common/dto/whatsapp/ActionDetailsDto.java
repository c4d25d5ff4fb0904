/*
 * Holds one pilot trip action together with its reason, next available time and two expiry values.
 * Instances come from the Lombok builder, or from a deserializer that matches JSON names to the
 * package-private constructor's parameters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.whatsapp;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotTripAction;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({
        "action",
        "reason",
        "nextAvailableTime",
        "actionRequestExpiry",
        "staticActionRequestExpiry"})))
@Builder
@Getter
@Setter
public class ActionDetailsDto {
  private PilotTripAction action;
  private String reason;
  private String nextAvailableTime;
  // A primitive, so it reads 0 rather than null when never set, unlike the Integer field below.
  private long actionRequestExpiry;
  private Integer staticActionRequestExpiry;

}
