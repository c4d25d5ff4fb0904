/*
 * Builds duty-start screen data for a pit-stop scan from two separate CASHLESS flow checks. One
 * check covers the duty before the current one, and the other covers the current duty. Each check
 * controls its own fields. The current duty's check decides whether the round-trip required amount
 * is filled. The previous duty's check decides whether its timer data and expense summary are
 * filled. A null duty, or both checks answering an explicit false, yields null. Any other mix
 * yields an output with some fields possibly null. The remaining interface methods return null.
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
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DutyStartScreenInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DutyStartScreenOutputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.service.PilotPitStopScanScreenService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.ExpenseManagementService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.TimerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotPitStopScanScreenServiceImpl implements PilotPitStopScanScreenService {
    private static final Logger log = LoggerFactory.getLogger(
            PilotPitStopScanScreenServiceImpl.class);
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
    public DutyStartScreenOutputData getActionData(
            final DutyStartScreenInputData paramDto) {

        // A null duty skips both checks and returns null at the end.
        PilotDuty duty = paramDto.getDuty();
        DutyStartScreenOutputData outputData;
        if (duty != null) {
            // previousDuty is not null-checked here and is passed on as is. Its timer and summary
            // lookups run only when its own flow check returns TRUE.
            PilotDuty previousDuty = dutyService.getPreviousDuty(duty);
            Boolean newFlow = pilotAppGeneralService
                    .checkForNewOroldFlow(userService.findById(paramDto.getPilotId()),
                            PrimePropertyName.CASHLESS, previousDuty);
            // The pilot is looked up a second time with the same id, so the two checks can differ
            // only because of the duty passed in.
            Boolean newFlowCurrDuty = pilotAppGeneralService
                    .checkForNewOroldFlow(userService.findById(paramDto.getPilotId()),
                            PrimePropertyName.CASHLESS, duty);
            // Only two explicit FALSE answers end early. For example, if newFlow is null and
            // newFlowCurrDuty is FALSE, then Boolean.FALSE.equals(null) is false. The method goes
            // on and builds an output whose three fields are all null.
            if (Boolean.FALSE.equals(newFlow) && Boolean.FALSE.equals(newFlowCurrDuty)) {
                return null;
            }
            // Boolean.TRUE.equals treats null as not true without unboxing. For example, with
            // newFlow FALSE and newFlowCurrDuty TRUE, only roundTripRequiredAmount is set, from
            // duty.getId(). The timer info and expense summary stay null.
            outputData = DutyStartScreenOutputData.builder()
                    .roundTripRequiredAmount(Boolean.TRUE.equals(newFlowCurrDuty)
                            ? expenseManagementService.getRoundTripRequiredAmount(duty.getId()) : null)
                    .timerInfoDto(Boolean.TRUE.equals(newFlow)
                            ? timerService.getTimerData(previousDuty) : null)
                    .dutyExpenseSummaryDto(Boolean.TRUE.equals(newFlow)
                            ? expenseManagementService.getDutyExpenseSummaryDto(previousDuty) : null)
                    .build();
            return outputData;
        }
        return null;
    }

    /**
     * Ignores both arguments and returns null.
     */
    @Override
    public Boolean checkCurrentActionEligibility(final Boolean drivingPilot,
                                                 final Long vehicleNodeTrackingId) {
        return null;
    }
}
