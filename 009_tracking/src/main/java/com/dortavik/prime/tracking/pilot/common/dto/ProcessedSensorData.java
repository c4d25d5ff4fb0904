/*
 * Describes one processed reading from a source: position, speed, fuel, average temperature and
 * battery level, with separate Joda timestamps for the record, the GPS fix and the temperature.
 * Jackson skips unknown JSON properties when reading it.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProcessedSensorData implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1654059638772L;

    private String sourceId;
    private Double latitude;
    private Double longitude;
    private String locationDescription;
    private DateTime timestamp;
    private DateTime gpsTimestamp;
    private DateTime temperatureTimestamp;
    private Float speed;
    private BigDecimal fuel;
    private BigDecimal averageTemperature;
    private Float batteryLevel;
}
