/*
 * Carries one rating from one pilot to another for an activity: an integer value plus the ids of
 * the chosen remark configurations. Lombok adds a builder, accessors and empty constructor, while
 * the explicit constructor assigns all five fields in the order its @ConstructorProperties names
 * list them.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.beans.ConstructorProperties;
import java.util.List;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@NoArgsConstructor
@Getter
@Setter
public class RatingSubmitDTO {
    Integer ratingValue;
    List<Integer> ratingRemarksConfigIds;
    Long fromPilotId;
    Long toPilotId;
    Long activityId;

    @ConstructorProperties({"ratingValue", "ratingRemarksConfigIds", "fromPilotId", "toPilotId", "activityId"})
    public RatingSubmitDTO(Integer ratingValue, List<Integer> ratingRemarksConfigIds, Long fromPilotId,
            Long toPilotId, Long activityId) {
        this.ratingValue = ratingValue;
        this.ratingRemarksConfigIds = ratingRemarksConfigIds;
        this.fromPilotId = fromPilotId;
        this.toPilotId = toPilotId;
        this.activityId = activityId;
    }
}
