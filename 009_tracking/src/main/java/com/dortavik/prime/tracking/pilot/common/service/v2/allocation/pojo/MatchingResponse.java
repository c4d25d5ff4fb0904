/*
 * Plain result holder, filled through a Lombok builder or setters, grouping an execution time,
 * pilot details per tracking detail, pilot details left unassigned, and pilot-trip relation
 * records.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo;

import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.PilotDetail;
import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.TrackingDetail;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTripRelation;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class MatchingResponse {
  private DateTime executionTimestamp;
  /**
   * TrackingDetail is the key, so its equals and hashCode decide which trackings share an entry.
   */
  private Map<TrackingDetail, List<PilotDetail>> trackingDetailToPilotDetailsMap;
  private List<PilotDetail> unassignedPilotDetails;
  private List<PilotTripRelation> pilotTripRelations;
}
