/*
 * Lombok bean holding a location string and a placement time as a raw Long with no fixed unit.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class PodNotificationDto {

    private String cwhLocation;
    private Long placementTimestamp;
}
