/*
 * Carries a beat recommendation notification: the destination pitstop, the beat extended pitstop
 * and the vehicle number, built through Lombok's builder or constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class BeatRecommendNotificationDto {
    private String destinationPitstop;
    private String beatExtendedPitstop;
    private String vehicleNumber;
}
