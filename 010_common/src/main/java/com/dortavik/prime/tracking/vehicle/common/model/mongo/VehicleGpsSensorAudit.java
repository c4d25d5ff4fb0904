/*
 * A MongoDB document holding one snapshot of a vehicle's GPS, battery and fuel-sensor status, with
 * Lombok generating accessors and a builder. Callers must invoke onSave before persisting so the
 * creation time and id are filled in.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mongo;

import lombok.Builder;
import lombok.Data;
import java.util.UUID;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "vehicle_gps_sensor_audit")
@Data
@Builder
public class VehicleGpsSensorAudit {

    /**
     * Stays null from the builder unless set explicitly, until onSave assigns it.
     */
    @Id
    private String id;

    private String vehicleNumber;

    private Long pilotId;

    private Double latitude;

    private Double longitude;

    private Float batteryLevel;

    private Long vehicleLastGpsDataReceivedTime;

    private Long vehicleLastFuelDataReceivedTime;

    private Long arrivalPitstopId;

    private String vehicleBlockedType;

    /**
     * Primitive flags default to false when the builder omits them.
     */
    private boolean isGPSWorking;

    private boolean isBatteryLow;

    private boolean isFuelSensorWorking;

    private String nonWorkingGpsReason;

    private Long createdDate;

    public void onSave() {
        // The timestamp is set first because the id embeds it, and a second call replaces both
        // values.
        createdDate = System.currentTimeMillis();
        // The id joins vehicleNumber, creation millis and a random UUID; a null vehicleNumber
        // yields "null:<millis>:<uuid>".
        id = vehicleNumber + ":" + createdDate + ":" + UUID.randomUUID();
    }
}
