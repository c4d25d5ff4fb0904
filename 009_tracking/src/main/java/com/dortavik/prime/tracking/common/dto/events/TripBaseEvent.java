/*
 * Carries a trip change as the trip before and after it, plus an optional earlier trip for the
 * same vehicle. getOldAndNewTrackingIds combines the node ids of both trips so that every affected
 * node can be found.
 */
package com.dortavik.prime.tracking.common.dto.events;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@ToString
@NoArgsConstructor
@Getter
@Setter
public class TripBaseEvent extends PrimeBaseEvent {

  protected LinehaulTripDto newTrip;
  protected LinehaulTripDto oldTrip;
  protected LinehaulTripDto sameVehiclePrevTrip; // if there was a trip for same vehicle previously

  /**
   * Sets only the type, the time and the two trips; sameVehiclePrevTrip stays null until it is
   * set.
   */
  public TripBaseEvent(PrimeEventType type
      , DateTime eventTimestamp
      , LinehaulTripDto oldTrip
      , LinehaulTripDto newTrip) {

    this.eventType = type;
    this.eventTimestamp = eventTimestamp;
    this.oldTrip = oldTrip;
    this.newTrip = newTrip;
  }

  /**
   * Kept out of JSON. Ids from the new trip come first, then ids from the old trip, and duplicates
   * are removed with the first occurrence kept. For example, new [1, 2] and old [2, 3] give [1, 2,
   * 3].
   */
  @JsonIgnore
  public List<Long> getOldAndNewTrackingIds() {
    List<Long> retList = new ArrayList<>();

    // A missing trip or node list is skipped, so the result can be empty but never null.
    if (newTrip != null && newTrip.getNodeList() != null) {
      retList.addAll(newTrip.getNodeList().stream().map(x -> x.getId()).collect(Collectors.toList()));
    }

    if (oldTrip != null && oldTrip.getNodeList() != null) {
      retList.addAll(oldTrip.getNodeList().stream().map(x -> x.getId()).collect(Collectors.toList()));
    }

    if (!retList.isEmpty()) {
      return retList.stream().distinct().collect(Collectors.toList());
    }

    return retList;
  }
}
