/*
 * Holds an amount, a category and free-text comments alongside the inherited ReferenceData fields.
 * Lombok generates accessors, a builder and equality that includes the superclass fields, and
 * unknown JSON properties are ignored on read.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
@Builder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayoutUploadComponentDto extends ReferenceData {

    private static final long serialVersionUID = 1654060144797L;

    /**
     * Boxed, so a missing amount stays null rather than becoming zero.
     */
    private Double amount;
    private CategoryDto categoryDto;
    private String comments;
}
