/*
 * Lombok bean holding nullable boxed start and end trip timestamps, built through the builder or
 * the constructors.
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
public class AnnexureSortBasisDTO {
    Long tripStartTimestamp;
    Long tripEndTimestamp;
}
