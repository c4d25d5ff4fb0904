/*
 * Declares the payout operations that run around a pilot duty's lifecycle. The contract covers
 * duty end, which has several overloads for a previous-duty check and an onboarding type override.
 * It also covers duty not reported, incentive creation and removal, and batch payout generation
 * for beneficiary ids. Two event handlers take rest-completion and cashbook-debit events. Helper
 * queries return duty hours in milliseconds, ids of dummy trips, and distance driven for a role
 * with optional rounding.
 */
package com.dortavik.prime.tracking.pilot.common.service.events;

import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutEventDto;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.PayoutCashbookDebitCalculationEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.RestCompletionEvent;

import java.util.List;

public interface PayoutEventGenerator {

    Long getAllowedUns(long vendorId);

    /**
     * create events on the basis of various events pilot duty end
     * @param dutyId
     */
    void onDutyEnd(Long dutyId);

    void generateEventsOnDutyEnd(PilotDuty pilotDuty);

    PayoutEventDto createRestCompletionPayoutEvent(PilotDuty duty);

    void handle(RestCompletionEvent restCompletionEvent);

    void generateIncentiveV2(Long beneficiaryId);

    void removeIncentive(Long beneficiaryId);

    /**
     * Takes the same list and flag as the overload below it, which also accepts an explicit
     * OnBoardingType.
     */
    void generatePayout(List<Long> beneficiaryIds, boolean checkPreviousDutyEnds);

    void generatePayout(List<Long> beneficiaryIds, OnBoardingType onBoardingType, boolean
            checkPreviousDutyEnds);


    void onDutyEndWithOnBoardingTypeOverride(Long dutyId, OnBoardingType onBoardingType,
                                             boolean overrideFlag);

    void onDutyNotReported(Long dutyId);

    /**
     * The boolean matches the checkPreviousDutyEnds flag of the generatePayout overloads.
     */
    void onDutyEnd(Long dutyId, boolean checkPreviousDutyEnds);

    /**
     * Overloads handle with the rest-completion variant above; the argument's static type picks
     * the method.
     */
    void handle(PayoutCashbookDebitCalculationEvent pilotDutyEndCashbookDebitEvent);

    Long getDutyHrsInMillis(PilotDuty pilotDuty);

    List<Long> getDummyPilotTrips(List<PilotTrip> pilotTrips);

    Double distanceDriven(List<PilotActivity> pilotActivities, PilotRole pilotRole, boolean roundOff);
}
