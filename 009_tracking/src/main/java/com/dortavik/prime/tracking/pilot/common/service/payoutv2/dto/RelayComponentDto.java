/*
 * Component built like RegularComponentDto, but also offers a no-argument constructor, leaving
 * every field unset when it is used.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import lombok.Builder;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class RelayComponentDto extends ComponentDto {


    @Builder
    public RelayComponentDto(CategoryDto category, Double amount, Boolean isEditable) {
        super(amount, isEditable, category);
    }


}
