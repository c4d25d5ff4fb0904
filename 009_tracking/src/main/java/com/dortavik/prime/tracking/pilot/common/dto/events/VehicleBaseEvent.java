/*
 * Base type for vehicle events read with Jackson: on deserialization the eventType property picks
 * the concrete subclass from the names listed below. Because the type id is visible, the same
 * value is also stored in eventType.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.joda.time.DateTime;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "eventType",
    visible = true)
@JsonSubTypes({
  // FUEL_SENSOR_DATA and FUEL_SENSOR_DATA_V2 both map to FuelEvent, so that class can tell them
  // apart only through eventType.
  @JsonSubTypes.Type(value = OnTripVntUpdateEvent.class, name = "VNT_UPDATE"),
  @JsonSubTypes.Type(value = OnFuelTripUpdateEvent.class, name = "TRIP_FUEL_UPDATE"),
  @JsonSubTypes.Type(value = OnFuelPricesEvent.class, name = "FUEL_PRICES"),
  @JsonSubTypes.Type(value = FuelEvent.class, name = "FUEL_SENSOR_DATA"),
  @JsonSubTypes.Type(value = FuelEvent.class, name = "FUEL_SENSOR_DATA_V2"),
  @JsonSubTypes.Type(value = NewNodeEvent.class, name = "NEW_NODE_ADDITION"),
})
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PROTECTED)
public class VehicleBaseEvent {

  // Fields are protected, so subclasses read them directly.
  String eventType;
  DateTime eventTimestamp;
}
