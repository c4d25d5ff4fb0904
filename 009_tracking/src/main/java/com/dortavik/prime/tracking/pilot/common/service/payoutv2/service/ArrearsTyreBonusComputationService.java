/*
 * Pays the arrears tyre care bonus as the flat base rate of a single reference. Payment needs an
 * actual report timestamp, a base rate, an empty but non-null ticket list, a passing inherited
 * duty eligibility check and no MTRF duty; otherwise the amount is 0.0. No max value is read, so
 * the cap given to capAmount stays Double.MAX_VALUE.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.dto.TicketMetaInfoDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveTyreCareDto;

import java.util.List;
import java.util.Optional;

import org.springframework.util.CollectionUtils;

public class ArrearsTyreBonusComputationService extends ArrearsComponentComputationService {

    private static final CategoryDto categoryDto =
            new CategoryDto(ComponentCategory.ARREARS, ComponentName.TYRE_CARE);

    @Override
    public Optional<Double> compute(List<PayoutReference> existingReferences) {
        List<PayoutReference> references = getPayoutReferences(existingReferences);
        Double amount = 0.0;
        Double maxAmount = Double.MAX_VALUE;
        if (!CollectionUtils.isEmpty(references) && references.size() == 1) {
            IncentiveTyreCareDto referenceData = (IncentiveTyreCareDto) references.get(0).getReferenceData();
            // A null MTRF flag counts as false.
            Boolean doneMtrfDuty = referenceData.getDoneMtrfDuty() == null ? Boolean.FALSE : referenceData.getDoneMtrfDuty();
            if (referenceData.getActualReportTimestamp() != null &&
                    referenceData.getBaseRate() != null &&
                    isTyreCareIncentiveToBePaid(referenceData.getTicketMetaInfoDtoList()) &&
                    isDutyEligibleForIncentiveToBePaid(referenceData.getTotalDistanceDrivenInKm(),
                            referenceData.getMinDistanceForIncentive(),
                            referenceData.getDutyCycleDrivenInMillis(),
                            referenceData.getMinDutyCycleForIncentive()) && !doneMtrfDuty) {
                amount = (double) referenceData.getBaseRate();
            }
        }
        return filterAmount(capAmount(amount, maxAmount));
    }

    /**
     * True only for a non-null list with no tickets. A null list returns false, so missing ticket
     * data blocks payment just as recorded tickets do.
     */
    private Boolean isTyreCareIncentiveToBePaid(List<TicketMetaInfoDto> ticketMetaInfoDtoList) {
        return null != ticketMetaInfoDtoList && ticketMetaInfoDtoList.size() == 0 ? true : false;
    }

    /**
     * Declared package-private here, while the other components shown make getCategory public.
     */
    @Override
    CategoryDto getCategory() {
        return categoryDto;
    }

}
