/*
 * Holds one pilot's link to a vehicle, its vendor code and a current-trip flag; Lombok supplies
 * the getters, toString, builder and both constructors, while the setters are written out by hand.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PilotVehicleMappingDto {
    private Long pilotId;
    private String vehicleNumber;
    private String vendorCode;
    /**
     * Primitive, so it is false whenever the builder or the no-argument constructor leaves it
     * unset.
     */
    private boolean onCurrentTrip;

    public void setPilotId(final Long pilotId) {
        this.pilotId = pilotId;
    }

    public void setVehicleNumber(final String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public void setVendorCode(final String vendorCode) {
        this.vendorCode = vendorCode;
    }

    public void setOnCurrentTrip(final boolean onCurrentTrip) {
        this.onCurrentTrip = onCurrentTrip;
    }
}
