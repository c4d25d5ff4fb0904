/*
 * Bean carrying one annexure row with its code, journey id and sort timestamps.
 */
package com.dortavik.prime.billing.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class AnnexureTripDataDTO {
    String annexureCode;
    String journeyId;
    String annexureRowData;
    AnnexureSortBasisDTO annexureSortBasisDTO = new AnnexureSortBasisDTO();
}
