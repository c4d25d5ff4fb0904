/*
 * Pairs a vehicle number and a vnt id with a HandoverDto. The only declared constructor takes all
 * three values, so there is no no-arg constructor, and the setters allow later changes.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

public class ResponsePrimeHandoverDto {

    String vehicleNumber;

    private Long vntId;

    private HandoverDto handoverDetails;

    /**
     * The vehicleNodeTrackingId argument is stored as vntId, the name the getter and setter use.
     */
    public ResponsePrimeHandoverDto(String vehicleNumber,Long vehicleNodeTrackingId,HandoverDto handoverDto) {
        this.vehicleNumber = vehicleNumber;
        this.vntId = vehicleNodeTrackingId;
        this.handoverDetails = handoverDto;
    }


    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public Long getVntId() {
        return vntId;
    }

    public HandoverDto getHandoverDetails() {
        return handoverDetails;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public void setVntId(Long vntId) {
        this.vntId = vntId;
    }

    public void setHandoverDetails(HandoverDto handoverDetails) {
        this.handoverDetails = handoverDetails;
    }
}
