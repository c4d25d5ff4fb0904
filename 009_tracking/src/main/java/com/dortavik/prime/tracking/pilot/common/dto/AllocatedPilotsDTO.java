/*
 * Pairs a tracking id with its trip pilots; with no access modifier, these fields stay
 * package-private.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class AllocatedPilotsDTO {
    Long trackingId;
    List<TripPilotDTO> pilots;
}
