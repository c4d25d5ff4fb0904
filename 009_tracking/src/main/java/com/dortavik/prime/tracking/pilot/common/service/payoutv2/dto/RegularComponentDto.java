/*
 * Component whose builder passes category, amount and editable flag to ComponentDto in the
 * parent's order.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import lombok.Builder;

public class RegularComponentDto extends ComponentDto {

    @Builder
    public RegularComponentDto(CategoryDto category, Double amount, Boolean isEditable) {
        super(amount, isEditable, category);
    }
}
