package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Reference data of a CARRY_FORWARD or OVERFLOW reference: the amount still to be deducted for a
 * component (categoryDto) in a later transaction, and the reference data it came from.
 */
@Data
@Builder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayoutReferenceDto extends ReferenceData {

    private static final long serialVersionUID = 1654060144801L;

    private Double amountToBeDeducted;

    private CategoryDto categoryDto;

    private ReferenceData referenceData;
}
