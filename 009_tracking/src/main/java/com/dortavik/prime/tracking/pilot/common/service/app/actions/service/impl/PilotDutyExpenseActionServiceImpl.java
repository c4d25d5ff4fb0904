/*
 * Supplies the duty-expense screen with timer data and an expense summary for the duty in the
 * input itself. Two checks gate this, and they run in order. First, the CASHLESS flow check for
 * the pilot and duty must return true. Second, the duty validation must report the duty as ended.
 * If either check fails, the result is null. The other interface methods return null for any
 * input.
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
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DutyExpenseScreenInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DutyExpenseScreenOutputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.service.PilotDutyExpenseActionService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.ExpenseManagementService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.TimerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotDutyExpenseActionServiceImpl implements PilotDutyExpenseActionService {
    private static final Logger log = LoggerFactory.getLogger(
            PilotDutyExpenseActionServiceImpl.class);
    @Autowired
    private DutyActionValidation dutyActionValidation;
    @Autowired
    private TimerService timerService;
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
    public DutyExpenseScreenOutputData getActionData(
            DutyExpenseScreenInputData paramDto) {

        // The flow check runs first, so the ended check is only asked about duties already on the
        // new flow. The pilot is looked up by the input's pilot id, and the duty is passed without
        // a null test.
        Boolean newFlow = pilotAppGeneralService
                .checkForNewOroldFlow(userService.findById(paramDto.getPilotId())
                        , PrimePropertyName.CASHLESS, paramDto.getDuty());
        DutyExpenseScreenOutputData outputData;
        // A null answer from the flow check is treated like false, and the null test keeps
        // unboxing from throwing.
        if (newFlow != null && newFlow) {
            // A new-flow duty that has not ended yet still yields null, so the screen gets data
            // only after the duty is over.
            if (dutyActionValidation.checkHasEnded(paramDto.getDuty())) {
                // Timer data and expense summary are both fetched for the same duty from the
                // input, one service call each.
                outputData = DutyExpenseScreenOutputData.builder()
                        .timerInfoDto(timerService.getTimerData(paramDto.getDuty()))
                        .dutyExpenseSummaryDto(expenseManagementService.getDutyExpenseSummaryDto(paramDto.getDuty()))
                        .build();
                return outputData;
            }
            return null;
        }
        return null;
    }

    /**
     * Neither argument is read, and null is returned.
     */
    @Override
    public Boolean checkCurrentActionEligibility(final Boolean drivingPilot,
                                                 final Long vehicleNodeTrackingId) {
        return null;
    }
}
