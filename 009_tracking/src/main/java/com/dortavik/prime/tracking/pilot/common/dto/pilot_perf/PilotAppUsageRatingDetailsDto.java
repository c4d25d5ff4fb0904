/*
 * Holds one pilot activity's app-usage rating record: its ids, start and end nodes with their
 * types, and its time window. Lombok's builder and toString cover only these fields, not those
 * inherited from BaseRatingDetailsDto.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Builder
@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PilotAppUsageRatingDetailsDto extends BaseRatingDetailsDto {
  private String empCode;
  private Long pilotDutyId;
  private Long pilotTripId;
  private Long pilotActivityId;
  private String startNode;
  private NodeType startNodeType;
  private String endNode;
  private NodeType endNodeType;
  private DateTime activityStartTimestamp;
  private DateTime activityEndTimestamp;
  /**
   * Boxed, so null (not set) stays distinct from false.
   */
  private Boolean pilotAppUsage;
}
