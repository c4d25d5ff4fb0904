/*
 * Splits identifiers into trip and non-trip lists; the getters are hand-written and return the
 * stored lists themselves, so callers share and can modify them.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Setter
@ToString
public class TripAndNonTripDto {

    List<Long> tripIds;
    List<Long> nonTripIds;

    public List<Long> getTripIds() {
        return tripIds;
    }

    public List<Long> getNonTripIds() {
        return nonTripIds;
    }

}
