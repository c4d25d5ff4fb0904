/*
 * Plain holder for a vehicle's position, speed, temperature and fuel readings with their
 * timestamps; unset fields remain null.
 */
package com.dortavik.prime.tracking.pilot.common.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VehicleLocationResponse {
    private String sourceId;
    private Double latitude;
    private Double longitude;
    private String locationDescription;
    private Long gpsTimestamp;
    private Double speed;
    private Float averageTemperature;
    private Long temperatureTimestamp;
    private Float fuel;
}
