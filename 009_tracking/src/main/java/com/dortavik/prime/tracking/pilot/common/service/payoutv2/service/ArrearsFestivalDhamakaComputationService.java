/*
 * Computes the arrears festival-dhamaka amount by handing the existing references straight to
 * getAmountByUploadReferences, with no computation of its own.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;

import java.util.List;
import java.util.Optional;

public class ArrearsFestivalDhamakaComputationService extends ArrearsComponentComputationService {

    /**
     * The category is held per instance rather than in a static field; getCategory returns this
     * same object on every call.
     */
    private CategoryDto categoryDto = new CategoryDto(ComponentCategory.ARREARS, ComponentName.FESTIVAL_DHAMAKA);

    @Override
    public Optional<Double> compute(List<PayoutReference> existingReferences) {
        return getAmountByUploadReferences(existingReferences);
    }

    @Override
    public CategoryDto getCategory() {
        return categoryDto;

    }
}
