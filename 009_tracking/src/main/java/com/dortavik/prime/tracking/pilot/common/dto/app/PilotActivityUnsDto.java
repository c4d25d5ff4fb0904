/*
 * Carries one pilot activity's identifiers, endpoint location names and ids, vehicle number and
 * actual completion time as a serializable value object; Lombok supplies accessors plus empty and
 * all-field constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

/**
 * The constructor property names must stay in the same order as the field declarations, because
 * the generated constructor takes its arguments in that order.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
        "activityId",
        "pilotId",
        "nodesIdentified",
        "fromLocation",
        "toLocation",
        "fromLocationId",
        "toLocationId",
        "vehicleNumber",
        "activityActualCompletionTimestamp"
})))
public class PilotActivityUnsDto implements Serializable{
    private static final long serialVersionUID = 1654060048813L;

    private Long activityId;
    private Long pilotId;
    private String nodesIdentified;
    private String fromLocation;
    private String toLocation;
    private Long fromLocationId;
    private Long toLocationId;
    private String vehicleNumber;
    private DateTime activityActualCompletionTimestamp;
}
