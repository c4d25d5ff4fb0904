/*
 * Bundles report rows with their header definitions and can be assembled through Lombok's builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@Builder
public class ReportWrapperDto {
    /**
     * Raw collection type, so element types are unchecked.
     */
    private Collection  pilotPayoutReportList;
    private List<ReportHeaderDto> headerList;
}
