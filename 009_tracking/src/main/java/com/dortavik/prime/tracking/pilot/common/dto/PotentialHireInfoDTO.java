/*
 * Mutable holder for a keyed location report: a latitude–longitude pair, a timestamp and an
 * interest flag, with equality and hash code over all four fields.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.util.Pair;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class PotentialHireInfoDTO {

    private String key;
    private Pair<Double, Double> latLong;
    private Long timestamp;
    private Boolean isInterested;
}
