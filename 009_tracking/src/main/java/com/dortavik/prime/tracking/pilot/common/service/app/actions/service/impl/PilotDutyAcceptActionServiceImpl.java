/*
 * Builds the data for the duty-accept screen from the duty that came before the given one, not
 * from the given duty. It finds the previous duty through the duty service. It then asks the
 * general app service whether the CASHLESS property puts the pilot and that previous duty on the
 * new flow. Only when that answer is true does it fill the output with the previous duty's expense
 * summary and timer data. Every other outcome yields null. The other three interface methods
 * return null whatever they receive.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.service.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActionDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppFeatureDto;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppGeneralService;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DutyAcceptScreenInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DutyAcceptScreenOutputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.service.PilotDutyAcceptActionService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.ExpenseManagementService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.TimerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotDutyAcceptActionServiceImpl implements PilotDutyAcceptActionService {
    private static final Logger log = LoggerFactory.getLogger(
            PilotDutyAcceptActionServiceImpl.class);
    @Autowired
    private DutyService dutyService;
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
    public DutyAcceptScreenOutputData getActionData(
            final DutyAcceptScreenInputData paramDto) {

        // A null duty skips every lookup and falls through to the final null.
        PilotDuty duty = paramDto.getDuty();
        DutyAcceptScreenOutputData outputData;
        if (duty != null) {
            // The method stops here when there is no previous duty, so the flow check never
            // receives a null duty from this class.
            PilotDuty previousDuty = dutyService.getPreviousDuty(duty);
            if (previousDuty == null) {
                return null;
            }
            // The pilot is loaded by the input's pilot id. The flow is judged on previousDuty
            // only, so the accepted duty's own flow setting plays no part in whether the screen
            // gets data.
            Boolean newFlow = pilotAppGeneralService
                    .checkForNewOroldFlow(userService.findById(paramDto.getPilotId()),
                            PrimePropertyName.CASHLESS, previousDuty);
            // The check may return null. Testing for null first keeps auto-unboxing from throwing,
            // and it makes null count as false.
            if (newFlow != null && newFlow) {
                // Both parts of the output come from previousDuty, so the screen shows the
                // finished duty's expenses and timer rather than those of the duty being accepted.
                outputData = DutyAcceptScreenOutputData.builder()
                        .dutyExpenseSummaryDto(expenseManagementService
                                .getDutyExpenseSummaryDto(previousDuty))
                        .timerInfoDto(timerService.getTimerData(previousDuty))
                        .build();
                return outputData;
            }
            return null;
        }
        return null;
    }

    /**
     * Both arguments are ignored and null is returned.
     */
    @Override
    public Boolean checkCurrentActionEligibility(final Boolean drivingPilot,
                                                 final Long vehicleNodeTrackingId) {
        return null;
    }
}
