/*
 * Carries a text message together with a start and an end timestamp, both as Joda DateTime values,
 * with Lombok supplying accessors and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class MileageUstaadHubNotificationDto {
    String text;

    DateTime startTimestamp;

    DateTime endTimestamp;
}
