/*
 * Holds one vehicle's number, identifiers, timing values, end node, priority and string-keyed
 * lists of ExtendedPilotTripRelation as a mutable Lombok bean built by builder or constructor.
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
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"vehicleNumber", "vntId", "nextVntId", "etd", "eta", "endNodeId", "endNodeType", "priority", "pilotMatchingDetails"})))
@Builder
@NoArgsConstructor
public class VehicleData {

  private String vehicleNumber;

  private BigInteger vntId;

  private BigInteger nextVntId;

  private BigInteger etd;

  private BigInteger eta;

  private BigInteger endNodeId;

  private String endNodeType;

  // As a BigInteger, priority must be compared with compareTo rather than ==, and it is null until
  // set.
  private BigInteger priority;

  private Map<String, List<ExtendedPilotTripRelation>> pilotMatchingDetails;

}
