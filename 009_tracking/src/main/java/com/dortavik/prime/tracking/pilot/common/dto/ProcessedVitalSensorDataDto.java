/*
 * Carries one processed telemetry reading from a vehicle source: position, reading and GPS
 * timestamps, speed, ignition state, fuel and engine values, three axis values and a place
 * description. Lombok adds accessors, an empty constructor and one taking every field in
 * declaration order.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.chronos.common.enums.TrimbleEngineStatus;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ProcessedVitalSensorDataDto implements Serializable {

  /**
   * Changing this value stops previously serialized instances from deserializing.
   */
  private static final long serialVersionUID = 1083528496994844853L;

  private String id;

  private String sourceId;

  /**
   * Primitive coordinates default to 0.0 when unset and can never be null, unlike the
   * wrapper-typed fields.
   */
  private double latitude;

  private double longitude;

  private DateTime timestamp;

  private DateTime gpsTimestamp;

  private Float speed;

  private TrimbleEngineStatus ignStatus;

  private BigDecimal fuelValue;

  private BigDecimal fuelTankOne;

  private BigDecimal fuelTankTwo;

  private BigDecimal coolantAnalog;

  private BigDecimal engineOilPressure;

  private BigDecimal airBrakePressure;

  private BigDecimal rpm;

  private BigDecimal batteryLevel;

  private String messageType;

  private Double xaxis;

  private Double yaxis;

  private Double zaxis;

  private String locationDescription;

}
