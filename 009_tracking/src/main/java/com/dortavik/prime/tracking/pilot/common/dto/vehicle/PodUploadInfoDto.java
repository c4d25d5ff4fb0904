/*
 * Adds an approval timestamp, a warehouse type, an image source and a pilot-upload flag to the
 * inherited destination upload fields; Jackson ignores unknown JSON properties instead of failing
 * during deserialisation.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.ImageSource;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PodUploadInfoDto extends DestinationCwhPodUploadInfoDto {

    private Long podApprovedTimestamp;
    private ClientWarehouseType cwhType;
    private ImageSource imageSource;
    /**
     * Primitive boolean, so it is false when not set rather than null.
     */
    private boolean pilotUpload;
}
