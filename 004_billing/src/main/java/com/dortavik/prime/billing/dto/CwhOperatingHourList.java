/*
 * Groups operating-hour entries for one cwhId into two lists, those to upsert and those to delete,
 * so one object carries both kinds of change.
 */
package com.dortavik.prime.billing.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class CwhOperatingHourList {
    private Long cwhId;
    private List<CwhOperatingHoursDto> operatingHoursToUpsert;
    private List<CwhOperatingHoursDto> operatingHoursToDelete;
}
