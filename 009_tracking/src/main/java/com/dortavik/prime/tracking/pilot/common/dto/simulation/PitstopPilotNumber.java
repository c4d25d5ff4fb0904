/*
 * Pairs a hub id with a pilot availability rating and an optional pilot cap and initial buffer. It
 * also supplies a fixed table of these settings keyed by hub id. The only constructor sets every
 * field. The static method builds a new list, new instances and a new map on each call, so a
 * change to one returned map or entry never reaches the map that a later call returns.
 */
package com.dortavik.prime.tracking.pilot.common.dto.simulation;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PitstopPilotNumber {
    Long hubId;
    /**
     * This 0 initializer never survives, because the only constructor overwrites it. A null
     * argument leaves maxPilots null.
     */
    Integer maxPilots = 0;
    int pilotAvailabilityRating = 0;
    /**
     * Boxed, so it may be null. In the table it is null exactly where maxPilots is null; otherwise
     * it is at most the cap. For example, hub 207 has cap 100 and buffer 60, and hub 706 has cap
     * 30 and buffer 15.
     */
    Integer initialBuffer;

    /**
     * ConstructorProperties names the parameters for bean and JSON tools. This lets those tools
     * build instances through this constructor, since the class has no no-args constructor.
     */
    @ConstructorProperties({"hubId", "maxPilots", "pilotAvailabilityRating", "initialBuffer"})
    public PitstopPilotNumber(Long hubId, Integer maxPilots, int pilotAvailabilityRating,
            Integer initialBuffer) {
        this.hubId = hubId;
        this.maxPilots = maxPilots;
        this.pilotAvailabilityRating = pilotAvailabilityRating;
        this.initialBuffer = initialBuffer;
    }

    /**
     * Every row has a rating between 1 and 5, but only some rows set a cap and buffer. Code
     * reading maxPilots or initialBuffer must check for null before unboxing to int, or it throws
     * NullPointerException.
     */
    public static Map<Long, PitstopPilotNumber> getPitstopPilotMap() {
        List<PitstopPilotNumber> all = new ArrayList<>();
        all.add(new PitstopPilotNumber(203L, null, 5, null));
        all.add(new PitstopPilotNumber(204L, null, 5, null));
        all.add(new PitstopPilotNumber(205L, 100, 4, 100));
        all.add(new PitstopPilotNumber(206L, null, 5, null));
        all.add(new PitstopPilotNumber(207L, 100, 2, 60));
        all.add(new PitstopPilotNumber(208L, null, 3, null));
        all.add(new PitstopPilotNumber(209L, null, 3, null));
        all.add(new PitstopPilotNumber(210L, 100, 2, 100));
        all.add(new PitstopPilotNumber(211L, null, 4, null));
        all.add(new PitstopPilotNumber(212L, null, 5, null));
        all.add(new PitstopPilotNumber(213L, null, 4, null));
        all.add(new PitstopPilotNumber(214L, 70, 1, 70));
        all.add(new PitstopPilotNumber(216L, null, 4, null));
        all.add(new PitstopPilotNumber(218L, 70, 2, 70));
        all.add(new PitstopPilotNumber(220L, null, 4, null));
        all.add(new PitstopPilotNumber(221L, null, 5, null));
        all.add(new PitstopPilotNumber(224L, null, 5, null));
        all.add(new PitstopPilotNumber(225L, null, 4, null));
        all.add(new PitstopPilotNumber(226L, null, 4, null));
        all.add(new PitstopPilotNumber(227L, null, 4, null));
        all.add(new PitstopPilotNumber(228L, null, 4, null));
        all.add(new PitstopPilotNumber(229L, null, 4, null));
        all.add(new PitstopPilotNumber(230L, 30, 3, 30));
        all.add(new PitstopPilotNumber(232L, null, 3, null));
        all.add(new PitstopPilotNumber(241L, null, 5, null));
        all.add(new PitstopPilotNumber(246L, null, 3, null));
        all.add(new PitstopPilotNumber(247L, null, 4, null));
        all.add(new PitstopPilotNumber(249L, null, 3, null));
        all.add(new PitstopPilotNumber(250L, null, 2, null));
        all.add(new PitstopPilotNumber(251L, null, 3, null));
        all.add(new PitstopPilotNumber(252L, null, 4, null));
        all.add(new PitstopPilotNumber(254L, null, 3, null));
        all.add(new PitstopPilotNumber(255L, null, 4, null));
        all.add(new PitstopPilotNumber(272L, null, 5, null));
        all.add(new PitstopPilotNumber(278L, null, 5, null));
        all.add(new PitstopPilotNumber(281L, null, 4, null));
        all.add(new PitstopPilotNumber(283L, null, 4, null));
        all.add(new PitstopPilotNumber(387L, null, 3, null));
        all.add(new PitstopPilotNumber(447L, null, 3, null));
        all.add(new PitstopPilotNumber(485L, null, 1, null));
        all.add(new PitstopPilotNumber(497L, null, 5, null));
        all.add(new PitstopPilotNumber(509L, null, 4, null));
        all.add(new PitstopPilotNumber(524L, 40, 2, 40));
        all.add(new PitstopPilotNumber(525L, null, 4, null));
        all.add(new PitstopPilotNumber(537L, null, 2, null));
        all.add(new PitstopPilotNumber(561L, null, 2, null));
        all.add(new PitstopPilotNumber(564L, 30, 2, 30));
        all.add(new PitstopPilotNumber(575L, null, 5, null));
        all.add(new PitstopPilotNumber(618L, null, 3, null));
        all.add(new PitstopPilotNumber(619L, null, 2, null));
        all.add(new PitstopPilotNumber(620L, null, 4, null));
        all.add(new PitstopPilotNumber(621L, null, 4, null));
        all.add(new PitstopPilotNumber(696L, 30, 1, 30));
        all.add(new PitstopPilotNumber(706L, 30, 1, 15));
        all.add(new PitstopPilotNumber(717L, 40, 3, 40));
        all.add(new PitstopPilotNumber(727L, null, 1, null));
        all.add(new PitstopPilotNumber(796L, null, 2, null));
        // Collectors.toMap throws IllegalStateException on a repeated key, so each hub id added
        // above must stay distinct. It also rejects null values, which cannot occur here because
        // every element is a newly built object.
        Map<Long, PitstopPilotNumber> piststopMap = all.stream()
                .collect(Collectors.toMap((x) -> x.getHubId(), (x) -> x));

        return piststopMap;
    }
}
