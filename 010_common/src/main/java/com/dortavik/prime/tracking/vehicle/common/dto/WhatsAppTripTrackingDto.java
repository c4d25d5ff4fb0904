/*
 * Wraps the current and next trip tracking details in one object. Lombok supplies getters,
 * setters, both constructors, and a toString covering both fields.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class WhatsAppTripTrackingDto {
    private CurrentTripTrackingDetailsDto currentTripTrackingDetailsDto;
    private NextTripTrackingDetailDto nextTripTrackingDetailDto;
}
