/*
 * Groups simulator demand records with a probability, a timestamp and a vehicle type, and orders
 * groups by time ascending, then probability descending, so a sorted list puts the earliest, most
 * likely group first.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.simulation;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.ODSimulatorDemand;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class ODSimulatorDemandProbabilityDto implements Comparable<ODSimulatorDemandProbabilityDto> {

  private List<ODSimulatorDemand> odSimulatorDemandList;
  private Double probability;
  private DateTime dateTime;
  private String vehicleType;

  @Override
  public int compareTo(ODSimulatorDemandProbabilityDto that) {
    final int BEFORE = -1;
    final int EQUAL = 0;
    final int AFTER = 1;

    //Timestamp is first in sorting priority, then probability
    if (this.dateTime.isBefore(that.dateTime)) return BEFORE;
    if (this.dateTime.isAfter(that.dateTime)) return AFTER;
    //Same Timestamp, sort by probability descending
    if (this.probability > that.probability) return BEFORE;
    if (this.probability < that.probability) return AFTER;
    return EQUAL;
  }
}
