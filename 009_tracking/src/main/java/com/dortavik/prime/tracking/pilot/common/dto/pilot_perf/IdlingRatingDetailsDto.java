/*
 * Carries one activity's idling data for a rating: the pilot, duty, trip, vehicle and activity
 * identifiers, the idle time, and the activity's start, end and length.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@ToString
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Builder
public class IdlingRatingDetailsDto extends BaseRatingDetailsDto {

    private String empCode;
    private Long pilotDutyId;
    private Long pilotTripId;
    private String vehicleNumber;
    private Long activityId;
    /**
     * Measured in minutes, while activityDurationInHours is in hours, so convert before comparing
     * the two.
     */
    private Double idleTimeInMins;
    private DateTime activityStartTimestamp;
    private DateTime activityEndTimestamp;
    private Double activityDurationInHours;

}
