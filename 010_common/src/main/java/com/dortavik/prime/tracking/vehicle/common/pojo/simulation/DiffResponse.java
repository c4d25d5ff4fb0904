/*
 * Lombok-generated accessors, constructors, builder and toString wrap a mutable holder for a diff
 * value, two buffers and node-id collections.
 */
package com.dortavik.prime.tracking.vehicle.common.pojo.simulation;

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
public class DiffResponse {
  /**
   * These fields have no access modifier, so code in the same package can also read them directly.
   */
  Long diff;
  Map<Long, List<Long>> journeyIdToMatchingNodeMap;
  Long oneWayBuffer;
  Long returnBuffer;
  List<Long> matchingNodeList;
}
