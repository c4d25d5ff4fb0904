/*
 * Groups a pilot's name and id, start and end pit stops and an activity id with remark tags.
 * Lombok supplies the builder, accessors and empty constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;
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
public class RatingDetailDTO {
    String pilotName;
    Long pilotId;
    String startPitStop;
    String endPitStop;
    Long activityId;
    /**
     * Each Integer key maps to its own list of RemarkTag; the constructor stores the map as
     * passed, without a copy or null check.
     */
    Map<Integer, List<RemarkTag>> remarks;

    @ConstructorProperties({"pilotName", "pilotId", "startPitStop", "endPitStop", "activityId", "remarks"})
    public RatingDetailDTO(String pilotName, Long pilotId, String startPitStop, String endPitStop,
            Long activityId, Map<Integer, List<RemarkTag>> remarks) {
        this.pilotName = pilotName;
        this.pilotId = pilotId;
        this.startPitStop = startPitStop;
        this.endPitStop = endPitStop;
        this.activityId = activityId;
        this.remarks = remarks;
    }
}
