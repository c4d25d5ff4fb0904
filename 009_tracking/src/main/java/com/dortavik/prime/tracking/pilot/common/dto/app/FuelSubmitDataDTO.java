/*
 * Carries a pilot's fuel submission: the pilot-action fields inherited from PilotActionRequestDTO
 * plus fuel quantity, soltron number, air top-up flag and duty id. Two JSON-ignored getters split
 * one submission into a plain action request and a FuelDataToVehicleDTO.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.beans.ConstructorProperties;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class FuelSubmitDataDTO extends PilotActionRequestDTO {

    Float fuelQty;
    Integer soltronNumber;
    Boolean isAirToppedUp;
    Long dutyId;

    // Copies only the base action fields into a plain PilotActionRequestDTO
    @JsonIgnore
    public PilotActionRequestDTO getPilotActionDTO() {
        PilotActionRequestDTO retVal = new PilotActionRequestDTO();
        retVal.setActionType(this.getActionType());
        retVal.setActivityId(this.getActivityId());
        retVal.setLatitude(this.getLatitude());
        retVal.setLongitude(this.getLongitude());
        retVal.setNodeId(this.getNodeId());
        retVal.setNodeType(this.getNodeType());
        retVal.setVehicleNodeTrackingId(this.getVehicleNodeTrackingId());
        retVal.setScanString(this.getScanString());
        retVal.setTimestamp(this.getTimestamp());
        return retVal;
    }

    @JsonIgnore
    public FuelDataToVehicleDTO getFuelDataToVehicleDTO() {
        FuelDataToVehicleDTO retVal = new FuelDataToVehicleDTO();
        retVal.setFuelQty(this.getFuelQty());
        retVal.setFillingTimestamp(this.getTimestamp().getMillis());
        retVal.setSoltronNumber(this.getSoltronNumber());
        retVal.setIsAirToppedUp(this.getIsAirToppedUp());
        retVal.setVntId(this.getVehicleNodeTrackingId());
        return retVal;
    }

    /**
     * Sets only the four fuel fields; the inherited action fields stay unset until their setters
     * are called.
     */
    @ConstructorProperties({"fuelQty", "soltronNumber", "isAirToppedUp", "dutyId"})
    public FuelSubmitDataDTO(final Float fuelQty, final Integer soltronNumber, final Boolean isAirToppedUp, final Long dutyId) {
        this.fuelQty = fuelQty;
        this.soltronNumber = soltronNumber;
        this.isAirToppedUp = isAirToppedUp;
        this.dutyId = dutyId;
    }
}
