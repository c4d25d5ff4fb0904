/*
 * Supplies the off-duty screen with the timer data and expense summary of the pilot's duty. It
 * does so only after two checks pass: the CASHLESS flow check on that duty returns true, and the
 * duty validation reports the duty as ended. The flow check comes first. A false, null or
 * not-ended result leads to a null output. The enablement, next-action and eligibility methods
 * always return null.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.service.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActionDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppFeatureDto;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppGeneralService;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.PilotOffDutyScreenInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.PilotOffDutyScreenOutputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.service.PilotOffDutyActionService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.ExpenseManagementService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.TimerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotOffDutyActionServiceImpl implements PilotOffDutyActionService {
    private static final Logger log = LoggerFactory.getLogger(
            PilotOffDutyActionServiceImpl.class);
    @Autowired
    private TimerService timerService;
    @Autowired
    private DutyActionValidation dutyActionValidation;
    @Autowired
    private ExpenseManagementService expenseManagementService;
    @Autowired
    private PilotAppGeneralService pilotAppGeneralService;
    @Autowired
    private UserService userService;


    @Override
    public Boolean isActionEnabled(final PilotAppFeatureDto pilotAppFeatureDto) {
        return null;
    }

    @Override
    public PilotAppActionDTO getNextAction(final PilotActivityPlan currentAction,
                                           final PilotActivity currentActivity,
                                           final SupportedLanguage language) {
        return null;
    }

    @Override
    public PilotOffDutyScreenOutputData getActionData(
            PilotOffDutyScreenInputData paramDto) {
        PilotOffDutyScreenOutputData outputData;
        // The pilot entity comes from the input's pilot id. The flow is judged on the input's duty
        // directly, with no previous-duty lookup and no null check on the duty.
        Boolean newFlow = pilotAppGeneralService
                .checkForNewOroldFlow(userService.findById(paramDto.getPilotId())
                        , PrimePropertyName.CASHLESS, paramDto.getDuty());
        // Only an explicit TRUE passes. Null falls through to the final return without unboxing.
        if (newFlow != null && newFlow) {
            // The ended check is reached only for new-flow duties. A duty still running returns
            // null even when the flow is new.
            if (dutyActionValidation.checkHasEnded(paramDto.getDuty())) {
                // Both fields are filled from the same duty, and the output is returned at once.
                // No field is left unset on this path.
                outputData = PilotOffDutyScreenOutputData.builder()
                        .timerInfoDto(timerService.getTimerData(paramDto.getDuty()))
                        .dutyExpenseSummaryDto(expenseManagementService.getDutyExpenseSummaryDto(
                                paramDto.getDuty())).build();
                return outputData;
            }
            return null;
        }
        return null;

    }

    /**
     * The driving flag and tracking id are ignored, and null is returned.
     */
    @Override
    public Boolean checkCurrentActionEligibility(final Boolean drivingPilot,
                                                 final Long vehicleNodeTrackingId) {
        return null;
    }


}
