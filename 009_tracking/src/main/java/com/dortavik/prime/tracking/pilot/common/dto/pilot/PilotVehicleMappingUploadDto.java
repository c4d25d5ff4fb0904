/*
 * Carries one row of a pilot-to-vehicle mapping upload read from JSON by Jackson, which fills it
 * through the no-argument constructor and the setters; unknown JSON properties are dropped instead
 * of failing the read.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@ToString
@Getter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PilotVehicleMappingUploadDto {
    @JsonProperty("vehicleNumber") private String vehicleNumber;
    @JsonProperty("pilotCode") private String pilotCode;
    /**
     * Primitive, so it stays false when the JSON has no status property.
     */
    @JsonProperty("status") private boolean status;
    /**
     * Has no explicit JSON name, but Jackson still binds it as updateCurrentTrip through its
     * public setter, and it is false when absent.
     */
    private boolean updateCurrentTrip;

    @JsonProperty("vehicleNumber")
    public void setVehicleNumber(final String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    @JsonProperty("pilotCode")
    public void setPilotCode(final String pilotCode) {
        this.pilotCode = pilotCode;
    }

    @JsonProperty("status")
    public void setStatus(final boolean status) {
        this.status = status;
    }

    public void setUpdateCurrentTrip(final boolean updateCurrentTrip) {
        this.updateCurrentTrip = updateCurrentTrip;
    }

}
