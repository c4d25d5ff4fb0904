/*
 * Carries one nearest-hub record: a cwh's id and name, the id and code of its nearest hub, a
 * responsible hub id, and latitude and longitude for both the cwh and the hub. Instances come from
 * the Lombok builder, which feeds every field to the constructor below.
 */
package com.dortavik.prime.tracking.pilot.common.dto.report.responseDto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class CwhNearestHubDto {

    private Long cwhId;
    private String cwhName;

    private Long nearestHubId;
    private String nearestHubCode;
    private Long responsibleHubId;
    private Double cwhLatitude;
    private Double cwhLongitude;
    private Double hubLatitude;
    private Double hubLongitude;

    /**
     * The Lombok builder calls this constructor with its fields in declaration order, so adding or
     * reordering a field needs the same change to these parameters. It is package-private and the
     * class has no no-args constructor.
     */
    CwhNearestHubDto(Long cwhId, String cwhName, Long nearestHubId, String nearestHubCode, Long responsibleHubId, Double cwhLatitude, Double cwhLongitude, Double hubLatitude, Double hubLongitude) {
        this.cwhId = cwhId;
        this.cwhName = cwhName;
        this.nearestHubId = nearestHubId;
        this.nearestHubCode = nearestHubCode;
        this.responsibleHubId = responsibleHubId;
        this.cwhLatitude = cwhLatitude;
        this.cwhLongitude = cwhLongitude;
        this.hubLatitude = hubLatitude;
        this.hubLongitude = hubLongitude;
    }
}
