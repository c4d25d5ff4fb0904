/*
 * Carries a vnt id, a vehicle number and a HandoverDto together, with plain getters and setters
 * and no checks, so any field may be null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

public class RequestPilotHandoverDto {
    private Long vntId;
    private HandoverDto handoverDetails;
    private String vehicleNumber;

    public Long getVntId() {
        return vntId;
    }

    public HandoverDto getHandoverDetails() {
        return handoverDetails;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVntId(Long vntId) {
        this.vntId = vntId;
    }

    public void setHandoverDetails(HandoverDto handoverDetails) {
        this.handoverDetails = handoverDetails;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }
}
