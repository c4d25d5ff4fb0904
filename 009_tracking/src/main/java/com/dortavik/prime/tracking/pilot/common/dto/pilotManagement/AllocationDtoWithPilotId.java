/*
 * Carries a pilot id and its allocated-till time; there is only the two-argument constructor, in
 * declared order.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotManagement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@ToString
public class AllocationDtoWithPilotId {

  Long pilotId;
  Long allocatedTillTime;
}
