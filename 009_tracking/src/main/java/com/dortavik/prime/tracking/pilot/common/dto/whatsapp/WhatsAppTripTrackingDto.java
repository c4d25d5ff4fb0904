/*
 * Wraps the current and next trip tracking details with the vehicle number and a flag saying
 * whether a next trip was found. A deserializer can fill it through the explicit JSON-named
 * setters after the no-arg constructor, or through the all-args constructor with the listed
 * parameter names. The class-level getters and ToString cover all four fields.
 */
package com.dortavik.prime.tracking.pilot.common.dto.whatsapp;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
@Getter()
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
        "currentTripTrackingDetailsDto",
        "nextTripTrackingDetailDto",
        "vehicleNumber",
        "isNextTripTrackingDetailFound"})))
public class WhatsAppTripTrackingDto {

    @JsonProperty("currentTripTrackingDetailsDto")
    private CurrentTripTrackingDetailsDto currentTripTrackingDetailsDto;
    
    @JsonProperty("nextTripTrackingDetailDto")
    private NextTripTrackingDetailDto nextTripTrackingDetailDto;

    @Setter
    String vehicleNumber;

    // Because the field is a boolean whose name starts with "is", Lombok names its accessors
    // isNextTripTrackingDetailFound and setNextTripTrackingDetailFound.
    @Setter
    private boolean isNextTripTrackingDetailFound;

    // Written by hand with JSON names because the class-level Lombok annotation makes only
    // getters, not setters, for these two fields.
    @JsonProperty("currentTripTrackingDetailsDto")
    public void setCurrentTripTrackingDetailsDto(CurrentTripTrackingDetailsDto currentTripTrackingDetailsDto) {
        this.currentTripTrackingDetailsDto = currentTripTrackingDetailsDto;
    }

    @JsonProperty("nextTripTrackingDetailDto")
    public void setNextTripTrackingDetailDto(NextTripTrackingDetailDto nextTripTrackingDetailDto) {
        this.nextTripTrackingDetailDto = nextTripTrackingDetailDto;
    }

    // Leaves both detail objects and the vehicle number null and the flag false until setters run.
    public WhatsAppTripTrackingDto() {
    }
}
