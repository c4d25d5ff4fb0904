/*
 * Summarizes one trip's claim (route, vehicle, start time, claimed amount and edit state) and
 * orders trips by id.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Setter
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TripExpenseDto  implements Comparable<TripExpenseDto> {
  private Long tripId;
  private String routeDisplayName;
  private String vehicleNumber;
  private DateTime tripStartTimestamp;
  private Double claimedAmount;
  private TripCardEditDto tripCardEditDto;

  @Override
  public int compareTo(TripExpenseDto tripDto) {
    // A null argument returns -1, which places this object before it.
    if (this == null || tripDto == null) {
      return -1;
    } else {
      // Sorts ascending by the int difference of the trip ids: ids 5 and 9 give -4, so trip 5
      // comes first.
      return this.tripId.intValue() - tripDto.getTripId().intValue();
    }
  }
}
