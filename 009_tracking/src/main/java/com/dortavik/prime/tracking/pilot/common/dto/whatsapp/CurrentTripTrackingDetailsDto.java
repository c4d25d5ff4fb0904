/*
 * Describes the trip a vehicle is on now: its journey id, a status string, the loading and
 * unloading addresses, two timestamps and three upload flags. A deserializer either fills it
 * through the no-arg constructor and setters, or calls the all-args constructor using the listed
 * parameter names.
 */
package com.dortavik.prime.tracking.pilot.common.dto.whatsapp;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public @Getter @Setter @AllArgsConstructor(onConstructor = @__(@ConstructorProperties(
    {"journeyId", 
     "whatsAppTripDetailedStatus", 
     "loadingAddressDetail", 
     "unloadingAddressDetail", 
     "placedTimeStamp", 
     "unloadedTimeStamp", 
     "isPodUploaded", 
     "isEwayBilUploaded",
     "isLRUploaded"}))) class CurrentTripTrackingDetailsDto {
  private Long journeyId;
  private String whatsAppTripDetailedStatus;
  private CwhAddressDetailDto loadingAddressDetail;
  private CwhAddressDetailDto unloadingAddressDetail;
  private String placedTimeStamp;
  private String unloadedTimeStamp;
  // These FALSE defaults hold only after the no-arg constructor; the all-args constructor
  // overwrites them with whatever it is passed, including null.
  private Boolean isPodUploaded = Boolean.FALSE;
  private Boolean isEwayBilUploaded = Boolean.FALSE;
  private Boolean isLRUploaded = Boolean.FALSE;

  // Lets a deserializer create an empty instance and fill it through setters, keeping the flag
  // defaults.
  public CurrentTripTrackingDetailsDto() {}
}
