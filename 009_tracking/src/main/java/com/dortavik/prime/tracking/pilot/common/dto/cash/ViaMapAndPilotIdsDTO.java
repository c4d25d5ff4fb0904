/*
 * Carries a string-to-string map and a list of arriving pilot ids as one value; Lombok generates
 * its accessors, both constructors and toString.
 */
package com.dortavik.prime.tracking.pilot.common.dto.cash;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ViaMapAndPilotIdsDTO {

  Map<String, String> viaMap;
  List<Long> arrivingPilotIds;
}
