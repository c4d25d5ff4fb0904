/*
 * Trip record ordered by priority, then by departure minute, then by arrival; Lombok generates the
 * builder, constructors, accessors, equals and hashCode.
 */
package com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.tracking.common.dto.NodeDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class TrackingDetail implements Comparable<TrackingDetail>{

  private Long vntId;
  private DateTime etd;
  private DateTime eta;
  private Integer priority;
  private Integer requiredPilotCount;
  private String vehicleNumber;
  private NodeDto assignedDestinationNode;

  @Override
  public int compareTo(TrackingDetail trackingDetail) {

    // Lower priority numbers sort first; a null priority, etd or eta throws NullPointerException.
    if (!this.getPriority().equals(trackingDetail.getPriority())) {
      return this.getPriority().compareTo(trackingDetail.getPriority());
    }
    //rounding off ETD upto minute
    if (this.getEtd().getMillis() / (60 * 1000)
        == trackingDetail.getEtd().getMillis() / (60 * 1000)) {
      // Integer division by 60000 gives the epoch minute, so ETDs of 10:00:05 and 10:00:50 tie and
      // the earlier ETA wins, while 10:00:50 against 10:01:10 is ordered by ETD.
      return this.getEta().compareTo(trackingDetail.getEta());
    } else {
      return this.getEtd().compareTo(trackingDetail.getEtd());
    }
  }

  @JsonIgnore
  public static Integer compareTrackings(TrackingDetail t1, TrackingDetail t2) {
    // Static form of compareTo that returns a boxed result.
    return t1.compareTo(t2);
  }
}
