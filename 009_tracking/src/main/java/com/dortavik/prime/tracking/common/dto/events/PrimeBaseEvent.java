/*
 * Root of the event hierarchy, holding the event type and timestamp that every subtype shares.
 * Jackson writes a "class" property naming the concrete type and uses it on read to pick the
 * matching subclass.
 */
package com.dortavik.prime.tracking.common.dto.events;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "class")
@JsonTypeName("com.dortavik.prime.tracking.common.dto.events.PrimeBaseEvent")
@JsonSubTypes({
    // Each name here must match the text sent in "class" exactly. A subtype missing from this list
    // cannot be read back as itself.
    @Type(value = PilotBaseEvent.class,
        name = "com.dortavik.prime.tracking.common.dto.events.PilotBaseEvent"),
    @Type(value = TripBaseEvent.class,
        name = "com.dortavik.prime.tracking.common.dto.events.TripBaseEvent"),
    @Type(value = OnTripEvent.class,
        name = "com.dortavik.prime.tracking.common.dto.events.OnTripEvent"),
    @Type(value = LoadingUnloadingEvent.class,
        name = "com.dortavik.prime.tracking.common.dto.events.LoadingUnloadingEvent")
})
public class PrimeBaseEvent {

  protected PrimeEventType eventType;
  // Joda-Time DateTime, so the JSON mapper needs Joda support to read and write this field.
  protected DateTime eventTimestamp;

  @Override
  public String toString() {
    return eventType + "(" + eventTimestamp + ")";
  }
}
