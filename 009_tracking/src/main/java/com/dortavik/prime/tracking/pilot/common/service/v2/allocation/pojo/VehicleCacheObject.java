/*
 * Holds one vehicle's cached allocation state: its number, type, ordered trackings and last update
 * time. It is Serializable so it can be stored as a cache value. The methods only read the
 * tracking list: they find where allocation can start, look up a tracking by id and check for
 * tentative plans.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@AllArgsConstructor
@Builder
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class VehicleCacheObject implements Serializable {

  private static final long serialVersionUID = -339918576868804397L;

  private String vehicleNumber;
  private String vehicleType;
  private List<ExtendedTrackingDtoV2> orderedTrackingsV2;
  private DateTime updatedTimestamp;

  // Walks back over the trailing trackings with neither in nor out timestamp; a tracking that has
  // arrived but not departed also counts. Returns -1 when the last tracking has already departed.
  public Integer getAllocationStartSequence() {
    int allocationStartSequence = -1;
    // The list must be non-null. Example: for trackings [in+out, in only, none, none] the loop
    // sets 3, then 2, then 1 at the in-only entry and stops, so it returns list index 1.
    for (int i = orderedTrackingsV2.size() - 1; i >= 0; i--) {
      if (null == orderedTrackingsV2.get(i).getActualInTimestamp()
          && null == orderedTrackingsV2.get(i).getActualOutTimestamp()) {
        allocationStartSequence = i;
      } else {
        if (null == orderedTrackingsV2.get(i).getActualOutTimestamp()) {
          allocationStartSequence = i;
        }
        break;
      }
    }
    return allocationStartSequence;
  }

  public ExtendedTrackingDtoV2 getTrackingDto(Long id) {
    // Returns the first match in list order. The id must be non-null whenever the list has
    // entries, because id.equals is called on it.
    return null != orderedTrackingsV2 ? orderedTrackingsV2.stream()
        .filter(t -> id.equals(t.getId()))
        .findFirst()
        .orElse(null) : null;
  }

  public boolean containsTentative() {
    // Boolean.TRUE.equals counts a null tentative plan as not tentative.
    return null != orderedTrackingsV2 && orderedTrackingsV2.stream()
        .anyMatch(e -> Boolean.TRUE.equals(e.getTentativePlan()));
  }

}
