/*
 * Carries a notification text with start and end times held as Joda DateTime values; nothing here
 * checks that the start comes before the end.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"text", "startTimestamp", "endTimestamp"})))
public class PodNotificationDetailDto {
    private String text;
    private DateTime startTimestamp;
    private DateTime endTimestamp;
}
