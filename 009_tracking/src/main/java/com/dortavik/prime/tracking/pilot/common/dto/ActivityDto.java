/*
 * Lombok-generated bean holding a list of Long ids.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ActivityDto {
    /**
     * Null unless set, since neither the builder nor the no-args constructor fills it.
     */
    private List<Long> ids;
}
