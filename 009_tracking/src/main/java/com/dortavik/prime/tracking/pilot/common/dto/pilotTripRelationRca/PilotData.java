/*
 * Holds one pilot's code, numeric identifiers, state and matching details as a Lombok bean;
 * VehicleData mirrors it, each side keeping string-keyed lists of ExtendedPilotTripRelation.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotTripRelationRca;

import com.dortavik.prime.tracking.pilot.common.dto.pilotTripRelationRca.internal.ExtendedPilotTripRelation;

import java.beans.ConstructorProperties;
import java.math.BigInteger;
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
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pilotEmpCode", "initialNat", "nat", "pilotId", "pilotState", "vehicleMatchingDetails"})))
@Builder
@NoArgsConstructor
public class PilotData {

  private String pilotEmpCode;

  private BigInteger initialNat;

  private BigInteger nat;

  private BigInteger pilotId;

  private String pilotState;

  // Each string key maps to a list of relations; the map stays null after the no-args constructor
  // or a builder that never sets it.
  private Map<String, List<ExtendedPilotTripRelation>> vehicleMatchingDetails;

}
