/*
 * Adds a duty id to the pilot name and amounts inherited from BaseAdvanceCreditDto; its builder
 * and all-args constructor set only dutyId.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DutyAdvanceCreditDto extends BaseAdvanceCreditDto {
    private Long dutyId;
}
