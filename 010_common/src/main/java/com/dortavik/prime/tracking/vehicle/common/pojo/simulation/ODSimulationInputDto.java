/*
 * Lombok-generated accessors, constructors, builder and toString make this a mutable carrier for
 * simulation inputs: journey ids, a lane, an ordered pitstop list, simulated tracking and trip
 * records, per-journey direction and delay maps, and a run id and type.
 */
package com.dortavik.prime.tracking.vehicle.common.pojo.simulation;

import com.dortavik.prime.tracking.pilot.common.enums.simulation.SimulationType;
import com.dortavik.prime.tracking.vehicle.common.enums.simulation.TripDirection;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.SimulatedLineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.SimulatedVehicleNodeTracking;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class ODSimulationInputDto {
  /**
   * The all-args constructor takes these fields in declaration order, so reordering them changes
   * that constructor's parameter order.
   */
  private List<Long> journeyIdList;
  private Long laneId;
  private List<Long> pitstopOrderedList;
  private Map<Long, List<SimulatedVehicleNodeTracking>> simulatedVehicleNodeTrackingMap;
  private List<SimulatedVehicleNodeTracking> simulatedVehicleNodeTrackingList;
  private List<SimulatedLineHaulTrip> simulatedLineHaulTripList;
  private Map<Long, TripDirection> tripDirectionMap;
  private Map<Long, Long> journeyIdToDelayMap;
  private List<Long> unmatchedSortedJourneyIdList;
  private Long runId;
  private SimulationType simulationType;
}
