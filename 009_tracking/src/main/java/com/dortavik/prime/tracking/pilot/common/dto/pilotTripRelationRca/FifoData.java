/*
 * Groups vehicle records, pilot records and two string-to-string recommendation maps, each keyed
 * by string, into one Lombok bean with a builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotTripRelationRca;

import java.beans.ConstructorProperties;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"vehicles", "pilots", "recommendationsForVehicle", "recommendationsForPilot"})))
@Builder
@NoArgsConstructor
public class FifoData {
  private Map<String, VehicleData> vehicles;

  private Map<String, PilotData> pilots;

  private Map<String, String> recommendationsForVehicle;

  private Map<String, String> recommendationsForPilot;
}
